package jp.co.galmemex.bizsd.ui.sidemenu.fragments

/**
 * ロガー操作用の機能リストを定義します。
 */
interface LogOperations {
    /**
     * ロガーの一覧を取得します。
     */
    fun loggerInfos(): Array<LoggerInfo>?

    /**
     * 指定したアドレスのロガーを開始します。
     */
    fun start(loggerAddress: Long)

    /**
     * 指定したアドレスのロガーを停止します。
     */
    fun stop(loggerAddress: Long)

    /**
     * 指定したアドレスのロガーが記録中かどうか判定します。
     */
    fun isLogging(loggerAddress: Long): Boolean

    /**
     * 指定したアドレスのロガーの記録をクリアします。
     * @return true:正常終了 / false:異常終了
     */
    fun clear(loggerAddress: Long): Boolean
}
