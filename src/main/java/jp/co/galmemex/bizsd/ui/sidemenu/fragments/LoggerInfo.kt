package jp.co.galmemex.bizsd.ui.sidemenu.fragments

/**
 * ロガーの情報を表現します。
 */
class LoggerInfo(
    val name: String,
    val directoryPath: String,
    val address: Long
)
