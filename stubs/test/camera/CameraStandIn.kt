/*
 * Stand-in for the camera device under CameraX (a device is not rebuilt here): Robolectric shadows of
 * ProcessCameraProvider and ImageAnalysis through which an image file reaches the analyzer as frames.
 */
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ExposureState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.InitializationException
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.CameraConfigs
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The device: the image file it "sees" (none means there is no camera, so CameraX cannot start),
 * and the frames it has handed to analyzers.
 */
object CameraStandIn {
    private const val FRAME_INTERVAL_MS = 30L

    /** Settable by a test; a run can name it with -Dcamera.standin.image=FILE. */
    @JvmStatic @Volatile var image: File? = System.getProperty("camera.standin.image")?.let(::File)
    @JvmStatic val framesClosed = AtomicInteger()
    private val feeds = CopyOnWriteArrayList<Feed>()
    private val provider: ProcessCameraProvider by lazy {
        ReflectionHelpers.callConstructor(
            ProcessCameraProvider::class.java,
            ClassParameter.from(Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"), null)
        )
    }

    @JvmStatic
    fun reset() {
        unbindAll()
        image = System.getProperty("camera.standin.image")?.let(::File)
        framesClosed.set(0)
    }

    internal fun getInstance(): ListenableFuture<ProcessCameraProvider> =
        if (image?.isFile == true) Futures.immediateFuture(provider)
        else Futures.immediateFailedFuture(InitializationException("No camera is available"))

    internal fun bind(owner: LifecycleOwner, selector: CameraSelector, useCases: Array<out UseCase>): Camera {
        val bitmap = image?.let { BitmapFactory.decodeFile(it.path) }
            ?: throw IllegalArgumentException("No available camera can be found with $selector")
        useCases.filterIsInstance<ImageAnalysis>().forEach { feeds += Feed(owner, it, bitmap).apply { start() } }
        return StandInCamera(selector)
    }

    internal fun unbindAll() {
        feeds.forEach { it.running = false }
        feeds.clear()
    }

    /** Hands the image to the analysis use case's analyzer, one frame at a time (keep only latest). */
    private class Feed(val owner: LifecycleOwner, val analysis: ImageAnalysis, val bitmap: Bitmap) : Thread("camera-standin") {
        @Volatile var running = true
        @Volatile var inFlight = false

        init { isDaemon = true }

        override fun run() {
            while (running && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                val shadow = Shadow.extract<ShadowImageAnalysis>(analysis)
                val analyzer = shadow.analyzer
                val executor = shadow.executor
                if (!inFlight && analyzer != null && executor != null &&
                    owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    inFlight = true
                    val frame = FrameImageProxy(bitmap) { inFlight = false; framesClosed.incrementAndGet() }
                    try {
                        executor.execute { analyzer.analyze(frame) }
                    } catch (e: RejectedExecutionException) {
                        return
                    }
                }
                sleep(FRAME_INTERVAL_MS)
            }
        }
    }
}

/** One camera frame: the image as RGBA_8888, upright (rotation 0). */
class FrameImageProxy(private val bitmap: Bitmap, private val onClose: () -> Unit) : ImageProxy {
    private var cropRect = Rect(0, 0, bitmap.width, bitmap.height)
    private var closed = false
    private val timestamp = System.nanoTime()

    @Synchronized override fun close() {
        if (!closed) { closed = true; onClose() }
    }
    override fun getCropRect() = Rect(cropRect)
    override fun setCropRect(rect: Rect?) { cropRect = rect?.let(::Rect) ?: Rect(0, 0, width, height) }
    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = bitmap.width
    override fun getHeight() = bitmap.height
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> {
        val buffer = ByteBuffer.allocate(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it); it.rewind() }
        return arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = bitmap.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = buffer
        })
    }
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = timestamp
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    override fun getImage(): Image? = null
    override fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
}

/** The bound camera: torch and zoom (1x to 8x) as CameraX reports them. */
class StandInCamera(private val selector: CameraSelector) : Camera, CameraControl, CameraInfo {
    private class Zoom(private val ratio: Float) : ZoomState {
        override fun getZoomRatio() = ratio
        override fun getMaxZoomRatio() = 8f
        override fun getMinZoomRatio() = 1f
        override fun getLinearZoom() = (ratio - 1f) / 7f
    }
    private val zoom = MutableLiveData<ZoomState>(Zoom(1f))
    private val torch = MutableLiveData(0)

    private fun <T> update(data: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value
        else Handler(Looper.getMainLooper()).post { data.value = value }
    }

    override fun getCameraControl(): CameraControl = this
    override fun getCameraInfo(): CameraInfo = this
    override fun getExtendedConfig(): CameraConfig = CameraConfigs.defaultConfig()

    override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
        update(this.torch, if (torch) 1 else 0)
        return Futures.immediateFuture(null)
    }
    override fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
        update(zoom, Zoom(ratio.coerceIn(1f, 8f)))
        return Futures.immediateFuture(null)
    }
    override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> = setZoomRatio(1f + 7f * linearZoom)
    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        Futures.immediateFuture(FocusMeteringResult.emptyInstance())
    override fun cancelFocusAndMetering(): ListenableFuture<Void> = Futures.immediateFuture(null)
    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> = Futures.immediateFuture(0)

    override fun getSensorRotationDegrees() = 0
    override fun getSensorRotationDegrees(relativeRotation: Int) = 0
    override fun hasFlashUnit() = true
    override fun getTorchState(): LiveData<Int> = torch
    override fun getZoomState(): LiveData<ZoomState> = zoom
    override fun getExposureState(): ExposureState = object : ExposureState {
        override fun getExposureCompensationIndex() = 0
        override fun getExposureCompensationRange(): Range<Int> = Range(0, 0)
        override fun getExposureCompensationStep(): Rational = Rational.ZERO
        override fun isExposureCompensationSupported() = false
    }
    override fun getCameraState(): LiveData<CameraState> = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
    override fun getImplementationType() = "camera.standin"
    override fun getCameraSelector() = selector
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class ShadowProcessCameraProviderCompanion {
    @Implementation
    protected fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = CameraStandIn.getInstance()
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    protected fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
        CameraStandIn.bind(owner, selector, useCases)

    @Implementation
    protected fun unbindAll() = CameraStandIn.unbindAll()

    companion object {
        @JvmStatic @Resetter
        fun reset() = CameraStandIn.reset()
    }
}

@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @Volatile var executor: Executor? = null
    @Volatile var analyzer: ImageAnalysis.Analyzer? = null

    @Implementation
    protected fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    @Implementation
    protected fun clearAnalyzer() {
        analyzer = null
    }
}
