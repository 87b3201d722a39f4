/*
 * Keeps one camera preview host per activity and grabs a single frame from whichever preview is
 * showing inside it. initialize builds a full-size FrameLayout and records it in a weak map under
 * the activity. getInstance reads it back and gives null when none was made or the view has been
 * collected.
 */
package jp.co.galmemex.bizsd.widget

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * カメラプレビューを置くView。アクティビティごとに1つだけ持ちます。
 * BIZRootFragment がフォームのコンテナへ登録します。
 */
class BIZCameraView private constructor(activity: Activity) : FrameLayout(activity) {

    /**
     * プレビュー画像を1回だけ受け取るコールバック (画像が得られない時は null)
     */
    interface OnOneShotPreviewCallback {
        fun onOneShotPreview(bmp: Bitmap?)
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * このViewに表示中のカメラプレビュー (コードスキャナ、カメラキャプチャ) の画像を1回だけ callback へ渡します。
     * 表示中のプレビューがなければ null を渡します。
     */
    fun setOneShotPreviewCallback(callback: OnOneShotPreviewCallback) {
        // Searches the subtree depth-first; a PreviewView that is hidden, or whose bitmap is null,
        // gives null and the search moves on to the next child.
        fun previewOf(view: View): Bitmap? = if (view is PreviewView) view.takeIf { it.isShown }?.bitmap
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { previewOf(g.getChildAt(it)) } }
        // PreviewView の画像はメインスレッドで取得します
        Handler(Looper.getMainLooper()).post { callback.onOneShotPreview(previewOf(this)) }
    }

    companion object {
        private val instances = WeakHashMap<Activity, WeakReference<BIZCameraView>>()
        // 作ったばかりの View が呼び出し元に登録される前に回収されないよう、最後に作った1つだけ強く持ちます
        private var latest: BIZCameraView? = null

        /**
         * アクティビティのカメラViewを新しく作り直します。
         */
        @JvmStatic
        fun initialize(activity: Activity) {
            latest = BIZCameraView(activity)
            // A new call for the same activity replaces its entry, and latest moves to the new
            // view, so the old view is no longer held here.
            instances[activity] = WeakReference(latest)
        }

        @JvmStatic
        fun getInstance(activity: Activity): BIZCameraView? = instances[activity]?.get()
    }
}
