/*
 * Embeds the code scanner in a FrameLayout whose owner drives it by calls. showCamera builds a
 * scanner with scanning not started, no cancel button, no count and no post-finish on end of scan,
 * then adds its view on the main looper when the context is a FragmentActivity. startScanCode,
 * stopScanCode and isScanning forward to the scanner, returning -1 or false before showCamera.
 * hideCamera only finishes the scanner; doFinish destroys its view and clears this layout. Key
 * events are never consumed.
 */
package jp.co.galmemex.bizsd.codescanner.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.OnCameraStartedListener
import jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener
import jp.co.galmemex.bizsd.codescanner.OnDismissListener
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner

/**
 * BIZ Code Scanner View
 */
class BIZCodeScannerView(context: Context): FrameLayout(context), BIZCodeScannerUi {

    /**
     * Null until showCamera; each showCamera call replaces it.
     */
    private var codeScanner: BIZCodeScanner? = null

    /**
     *
     * カメラを表示する
     *
     * @param onDismissListener    カメラ表示が未達時に通知を受けるリスナー
     * @param onCameraStartedListener カメラ表示が開始された時に通知を受けるリスナー
     * @param params カメラ設定値
     */
    fun showCamera(onDismissListener: OnDismissListener?,
                   onCameraStartedListener: OnCameraStartedListener?,
                   params: BIZCodeScannerParams) {
        // Captured in a local so the is-check inside the posted lambda can smart-cast it.
        val context = context
        codeScanner = BIZCodeScanner.Builder(context, params)
            .setCodeScannerUi(this)
            .setOnDismissListener(onDismissListener)
            .setOnCameraStartedListener(onCameraStartedListener)
            .setStartScanning(false)
            .setShowCancelButton(false)
            .setShowCount(false)
            .setPostFinishIfEndScan(false)
            .build()
        // Posted, so the view is added after showCamera returns; with a context that is not a
        // FragmentActivity the scanner is built but no view is added.
        Handler(Looper.getMainLooper()).post {
            if(context is FragmentActivity) {
                codeScanner?.initView(context)?.let {
                    addView(it)
                }
            }
        }
    }

    /**
     *
     * カメラを非表示にする
     *
     */
    fun hideCamera() {
        // The view is removed in doFinish, not here.
        codeScanner?.finish()
    }

    /**
     *
     * カメラのファンクタをリセットする
     *
     */
    fun resetFunctor() {
        codeScanner?.resetFunctor()
    }

    override fun onKeyEvent(code: Int, event: KeyEvent): Boolean {
        // Returns false so keys pass on to other handlers.
        return false
    }

    override fun doPreAnalyze(): Boolean {
        return true
    }

    override fun doFinish() {
        // Runs on the main looper; codeScanner stays non-null, so start, stop and isScanning still
        // forward to it afterwards.
        Handler(Looper.getMainLooper()).post {
            codeScanner?.destroyView()
            removeAllViews()
        }
    }

    /**
     *
     * カメラを使ってコードをスキャンする
     *
     * @param onCodeScannedListener コードが成功した時に通知を受けるリスナー
     * @param params スキャンパラメータ
     * @return 設定IDを返却する
     */
    fun startScanCode(onCodeScannedListener: OnCodeScannedListener?,
                      params: BIZCodeScannerParams): Int {
        // -1 when showCamera has not been called.
        return codeScanner?.startScanning(onCodeScannedListener, params) ?: -1
    }

    /**
     *
     * カメラを使ってコードをスキャンを終了する
     *
     * @return 最後にスキャンするIDを返却する。スキャンがない場合は ID_ERROR (=-1) を返却する
     */
    fun stopScanCode(): Int {
        return codeScanner?.stopScanning() ?: -1
    }

    /**
     *
     * カメラを使ってコードスキャン中かを取得する
     *
     * @return true:スキャン中
     */
    fun isScanning(): Boolean {
        // False before showCamera.
        return codeScanner?.isScanning() ?: false
    }

}
