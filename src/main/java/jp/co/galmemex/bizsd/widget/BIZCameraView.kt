package jp.co.galmemex.bizsd.widget

import android.app.Activity
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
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

    companion object {
        private val instances = WeakHashMap<Activity, BIZCameraView>()

        /**
         * アクティビティのカメラViewを新しく作り直します。
         */
        @JvmStatic
        fun initialize(activity: Activity) {
            instances[activity] = BIZCameraView(activity)
        }

        @JvmStatic
        fun getInstance(activity: Activity): BIZCameraView? = instances[activity]
    }
}
