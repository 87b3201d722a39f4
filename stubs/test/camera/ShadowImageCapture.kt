/*
 * Stand-in for the camera device under CameraX, still pictures: a Robolectric shadow of ImageCapture that
 * takes the stand-in camera's image file (CameraStandIn.image) as a JPEG picture.
 */
package camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ImageCapture::class)
class ShadowImageCapture {
    /**
     * Pictures are taken whether or not the ImageCapture is bound, unlike CameraX, which reports
     * ERROR_INVALID_CAMERA for an unbound use case.
     */
    @Implementation
    protected fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val bitmap = CameraStandIn.image?.let { BitmapFactory.decodeFile(it.path) }
        executor.execute {
            if (bitmap == null) {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "No camera is available", null))
            } else {
                val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
                callback.onCaptureSuccess(JpegImageProxy(jpeg, bitmap.width, bitmap.height))
            }
        }
    }
}

/** One picture: a JPEG in its single plane, upright (rotation 0). */
class JpegImageProxy(private val jpeg: ByteArray, private val w: Int, private val h: Int) : ImageProxy {
    private var cropRect = Rect(0, 0, w, h)
    private val takenAt = System.nanoTime()
    private val image = object : Image() {
        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = takenAt
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() {}
    }

    override fun close() {}
    override fun getCropRect() = Rect(cropRect)
    override fun setCropRect(rect: Rect?) { cropRect = rect?.let(::Rect) ?: Rect(0, 0, w, h) }
    override fun getFormat() = ImageFormat.JPEG
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(jpeg)
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = buffer
    })
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = takenAt
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    override fun getImage(): Image = image
}
