/*
 * Callbacks a scanner host gives BIZCodeScanner: keys, analysis gate, finishing.
 */
package jp.co.galmemex.bizsd.codescanner.ui

import android.view.KeyEvent

interface BIZCodeScannerUi {

    fun onKeyEvent(code: Int, event: KeyEvent): Boolean

    fun doPreAnalyze(): Boolean

    fun doFinish()

}
