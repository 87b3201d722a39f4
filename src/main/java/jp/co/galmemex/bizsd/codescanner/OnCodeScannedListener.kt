package jp.co.galmemex.bizsd.codescanner

/**
 * コードが読み込まれた時に呼びだされます
 */
interface OnCodeScannedListener {

    /**
     * [result] 通知された読み込み結果のコードに対しての処理 (null は Skip と同じ)
     *
     * @see Action
     */
    fun onCodeScanned(result: BIZCodeScannerResult): Action?

    /**
     * Returned for each scan result, so every scanned code decides whether scanning finishes,
     * skips it or records it.
     */
    enum class Action {
        /**
         * スキャンを終了します
         */
        Finish,

        /**
         * 読み込みをスキップします
         */
        Skip,

        /**
         * 読み込んだコードをリストに追加します。
         */
        Added,

        /**
         * 読み込みをスキップします。さらに重複アラートを表示します。
         *
         * @see BIZCodeScannerParams.isShowDuplicatedMode
         */
        Duplicated
    }
}
