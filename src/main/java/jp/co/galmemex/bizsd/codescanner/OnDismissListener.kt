package jp.co.galmemex.bizsd.codescanner

/**
 * 閉じた時に呼びだされます
 */
interface OnDismissListener {

    /**
     * [errorInfo] 閉じる前に発生したエラー状態を通知します (エラーなしで閉じた時は null)
     */
    fun onDismiss(errorInfo: Array<Any?>?)
}
