/*
 * Builds a side-menu screen with a back item, then one category per logger from the injected
 * LogOperations showing its directory, its running or stopped state, and start, stop and clear
 * actions. Each state item gets a key built from the logger name, so updateLoggerState can find it
 * again with findPreference and rewrite its summary after a start or stop. If loggerInfos()
 * returns null, only the back category is built. Clearing is refused with a dialog while that
 * logger is recording.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.v1.R

/**
 * ロガーメニューのルート。
 * - ロガーの状態を表示します。ロガーの開始・停止とファイルのクリアができます。
 */
class LogMenuFragment(
    private val logOperations: LogOperations
) : AbstractSideMenuFragment() {
    /**
     * メニュー生成。
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            category(getString(R.string.menu_menu)) {
                preference(getString(R.string.menu_back)) {
                    onClick {
                        drawerController.switchToRootMenu()
                    }
                }
            }

            // return@screen leaves only the screen builder lambda, so the back category already
            // added stays and just the per-logger categories are skipped.
            val loggerInfos = logOperations.loggerInfos() ?: return@screen

            // ロガーごとに項目生成
            for (loggerInfo in loggerInfos) {
                category(loggerInfo.name) {
                    preference(getString(R.string.menu_log_directory)) {
                        summary = loggerInfo.directoryPath
                    }

                    preference(getString(R.string.menu_log_state)) {
                        // The key comes from the logger name, e.g. name "app" gives
                        // "logger_state_app". updateLoggerState relies on this same key to locate
                        // the item.
                        key = loggerStateKey(loggerInfo.name)
                        // Sets the first summary through the key lookup. If no preference with
                        // that key is found, the call changes nothing.
                        updateLoggerState(loggerInfo)
                    }

                    preference(getString(R.string.menu_log_start)) {
                        onClick {
                            logOperations.start(loggerInfo.address)
                            // Re-reads isLogging rather than assuming start succeeded, so the
                            // summary shows the logger's actual state.
                            updateLoggerState(loggerInfo)
                        }
                    }

                    preference(getString(R.string.menu_log_stop)) {
                        onClick {
                            logOperations.stop(loggerInfo.address)
                            // Same refresh as after start, so the state line follows the result of
                            // stop.
                            updateLoggerState(loggerInfo)
                        }
                    }

                    preference(getString(R.string.menu_log_clear)) {
                        onClick {
                            // ロガー実行中はクリアできない。
                            if (logOperations.isLogging(loggerInfo.address)) {
                                // The dialog only informs the user. The OK button has no listener
                                // and simply dismisses it, and clear is not called on this path.
                                AlertDialog.Builder(requireContext()).apply {
                                    setTitle(getString(R.string.menu_log_clear_failed_title))
                                    setMessage(getString(R.string.menu_log_clear_failed_logger_is_logging))
                                    setPositiveButton("OK", null)
                                }.show()
                            } else {
                                logOperations.clear(loggerInfo.address)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * ロガーの状態を表示する項目のキーを取得します。
     */
    private fun loggerStateKey(loggerName: String) = "logger_state_${loggerName}"

    /**
     * ロガーの状態を最新化します。
     */
    private fun updateLoggerState(logger: LoggerInfo) {
        // A missing preference makes this a no-op through ?.also, so it can be called before or
        // after the item exists without failing.
        findPreference<Preference?>(loggerStateKey(logger.name))?.also {
            it.summary = getString(
                when (logOperations.isLogging(logger.address)) {
                    // A when over a Boolean covers both cases without an else. true selects the
                    // logging text and false the stopped text.
                    true -> {
                        R.string.menu_log_state_logging
                    }
                    false -> {
                        R.string.menu_log_state_stop
                    }
                }
            )
        }
    }
}
