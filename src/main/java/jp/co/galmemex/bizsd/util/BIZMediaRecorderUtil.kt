package jp.co.galmemex.bizsd.util

import android.app.Activity
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.util.Log
import android.util.Size
import android.view.SurfaceView
import jp.co.galmemex.bizsd.widget.BIZCameraCaptureParams
import jp.co.galmemex.bizsd.widget.BIZContainerLayout
import java.util.Collections
import kotlin.jvm.JvmStatic

/**
 * The camera lookups return null or 0 for a null manager, a null camera id, or a
 * CameraAccessException.
 */
object BIZMediaRecorderUtil {
    /**
     * SurfaceViewの表示エリアを拡大し、プレビュー画像をアスペクト比を維持して
     *  SurfaceViewの表示エリアいっぱいに表示する
     * @param act アクティビティ
     * @param view SurfaceView対象
     * @param orgViewWidth 元の表示領域の横幅
     * @param orgViewHeight 元の表示領域の縦
     * @param previewWidth 画像の本来の幅
     * @param previewHeight 画像の本来の縦
     */
    @JvmStatic
    fun updateSurfaceView(act: Activity, view: SurfaceView, orgViewWidth: Int, orgViewHeight: Int, previewWidth: Int, previewHeight: Int) {
        // The cast requires the view to sit in a BIZContainerLayout.
        val param = view.layoutParams as BIZContainerLayout.LayoutParams
        //画像はプレビューアスペクト比を維持したまま、プレビュー領域いっぱいに引き伸ばして表示する
        //表示領域のアスペクト比より写真のアスペクト比が大きければ横で切れる
        //表示領域のアスペクト比より写真のアスペクト比が小さければ縦で切れる
        val holder = view.holder
        // In portrait the preview width and height are swapped, so both ratios are height divided
        // by width in screen terms.
        val orientation = act.resources.configuration.orientation
        //表示枠に対するアスペクト比
        val orgAspectRatio = orgViewHeight.toFloat() / orgViewWidth.toFloat()

        //撮影画像に対するアスペクト比
        val previewAspectRatio = if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewWidth.toFloat() / previewHeight.toFloat()
        } else {
            previewHeight.toFloat() / previewWidth.toFloat()
        }

        val newWidth: Int  //横幅倍率計算後
        val newHeight:Int  //高さ倍率計算後

        // The result always covers the original area, with one side equal to it. For example,
        // a 1080x1800 area (ratio 1.667) and a 1280x960 preview in portrait (ratio 1.333) give
        // 1350x1800.
        if( previewAspectRatio < orgAspectRatio ){
            newWidth = (orgViewHeight.toFloat() / previewAspectRatio).toInt()
            newHeight = orgViewHeight
        } else {
            newHeight = (orgViewWidth.toFloat() * previewAspectRatio).toInt()
            newWidth = orgViewWidth
        }

        //SurfaceViewの属する親の表示エリアを拡大する
        param.width = newWidth
        param.height = newHeight

        view.layoutParams = param
        // In portrait the buffer size is set with width and height swapped back to the preview's
        // own orientation.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            // SurfaceViewを表示する表示エリアを設定（読込プレビューのサイズ）
            holder.setFixedSize(newHeight, newWidth)
        } else {
            // SurfaceViewを表示する表示エリアを設定（読込プレビューのサイズ）
            holder.setFixedSize(newWidth, newHeight)
        }
        // The overflow is split evenly. In the example above, the horizontal offset is (1080 -
        // 1350) / 2 = -135.
        view.offsetLeftAndRight((orgViewWidth - newWidth) / 2)//画面幅の半分。センタリング
        view.offsetTopAndBottom((orgViewHeight - newHeight) / 2)//更新の半分。センタリング
        view.requestLayout()
    }

    @Suppress("unused")
    class CompareSizesByArea : Comparator<Size> {
        /**
         * The widths are widened to Long so that 4000x3000-sized products cannot overflow Int.
         * signum then narrows the Long difference to -1, 0 or 1.
         */
        override fun compare(lhs: Size, rhs: Size): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }

    /**
     * カメラのキャプチャー有効化
     *
     * @param captureRequestBuilder [CaptureRequest.Builder]
     */
    @JvmStatic
    fun setupCaptureRequest(captureRequestBuilder: CaptureRequest.Builder?) {
        // A null builder is ignored.
        if (captureRequestBuilder == null) {
            return
        }
        // 制御モードを自動に設定する
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO)
    }

    /**
     * 使用可能なカメラのプレビューサイズのリストを返す。
     *
     * @param manager CameraManager
     * @param cameraId カメラID
     * @return サポートされるサイズ
     */
    fun getSupportedPreviewSizes(manager: CameraManager?, cameraId: String?): Array<Size>? {
        if (manager == null) {
            return null
        }
        if (cameraId == null) {
            return null
        }
        try {
            val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            val map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null

            // These are the sizes offered for a SurfaceTexture output. A characteristics map
            // without a stream configuration map gives null.
            return map.getOutputSizes(SurfaceTexture::class.java)
        } catch (e: CameraAccessException) {
            return null
        }

    }

    /**
     * cameraIdのカメラにおけるセンサーの回転角度を返す。
     *
     * @param manager CameraManager
     * @param cameraId カメラID
     * @return センサーの回転角度
     */
    @JvmStatic
    fun getCameraSensorOrientation(manager: CameraManager?, cameraId: String?): Int {
        if (manager == null) {
            return 0
        }
        if (cameraId == null) {
            return 0
        }
        try {
            val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            // Only CameraAccessException is mapped to 0. If the key is absent, the !! assertion
            // throws.
            return cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        } catch (e: CameraAccessException) {
            return 0
        }

    }

    /**
     * @param manager CameraManager
     * @param sourceType 2:アウトカメラ 3:インカメラ それ以外:先頭のカメラ
     * @return カメラID
     */
    @JvmStatic
    fun getCameraId(manager: CameraManager?, sourceType: Int): String? {
        if (manager == null) {
            return null
        }

        try {
            val cameraIds = manager.cameraIdList
            // The first camera whose facing matches wins. Ids are checked in the order the manager
            // lists them.
            for (cId in cameraIds) {
                if (cId != null) {
                    val cameraCharacteristics = manager.getCameraCharacteristics(cId)
                    val facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)

                    if ((sourceType == BIZCameraCaptureParams.SOURCE_TYPE_REAR_CAMERA && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK //アウトカメラ
                                    || sourceType == BIZCameraCaptureParams.SOURCE_TYPE_FRONT_CAMERA && facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)//インカメラ
                    ) {
                        return cId
                    }
                }
            }
            // This fallback also covers a sourceType other than 2 or 3.
            return cameraIds[0]
        } catch (e: CameraAccessException) {
            return null
        }
    }

    /**
     * cameraIdのカメラで使用可能な動画撮影のサイズを返す。
     *
     * @param manager CameraManager
     * @param cameraId カメラID
     * @return サポートされる動画のサイズ
     */
    @Suppress("unused")
    fun getSupportedRecordSizes(manager: CameraManager?, cameraId: String?): Array<Size>? {
        if (manager == null) {
            return null
        }
        if (cameraId == null) {
            return null
        }

        try {
            val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            val map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            return map!!.getOutputSizes(MediaRecorder::class.java)
        } catch (e: CameraAccessException) {
            return null
        }
    }

    @Deprecated("廃止予定")
    @JvmStatic
    fun chooseOptimalSize(manager: CameraManager?, cameraId: String?, viewWidth: Int, viewHeight: Int, videoWidth: Int, videoHeight: Int): Size {
        // No preview sizes gives Size(0, 0).
        val choices = getSupportedPreviewSizes(manager, cameraId)
                ?: return Size(0, 0)

        // Collect the supported resolutions that are at least as big as the preview Surface
        val bigEnough = ArrayList<Size>()
        for (option in choices) {
            // The ratio test uses integer arithmetic, so the match must be exact. For a 16:9
            // video, 1920 * 9 / 16 = 1080 matches 1920x1080.
            if (option.height == option.width * videoHeight / videoWidth && option.width >= viewWidth && option.height >= viewHeight) {
                bigEnough.add(option)
            }
        }

        // Pick the smallest of those, assuming we found any
        if (bigEnough.size > 0) {
            // Among the sizes with a matching ratio that cover the view, the one with the smallest
            // area is picked.
            return Collections.min(bigEnough, BIZMediaRecorderUtil.CompareSizesByArea())
        } else {
            Log.e("BIZMediaRecorderUtil", "Couldn't find any suitable preview size")
            // With no suitable size, the first supported size is returned unchanged.
            return choices[0]
        }
    }
}
