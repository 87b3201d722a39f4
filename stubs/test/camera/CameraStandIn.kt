/*
 * Stand-in for the camera device under CameraX (a device is not rebuilt here): Robolectric shadows of
 * ProcessCameraProvider, ImageAnalysis and PreviewView through which an image file reaches the analyzer
 * as frames and the preview as its picture; the cameras are camera2 cameras of the CameraManager.
 */
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.camera2.internal.Camera2CameraInfoImpl
import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat
import androidx.camera.camera2.internal.compat.CameraManagerCompat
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
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.CameraConfigs
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ForwardingCameraControl
import androidx.camera.core.impl.ForwardingCameraInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The device: the image file it "sees" (none means there is no camera, so CameraX cannot start),
 * the frames it has handed to analyzers, the previews it shows and the camera bound last.
 */
object CameraStandIn {
    private const val FRAME_INTERVAL_MS = 30L

    /** Settable by a test; a run can name it with -Dcamera.standin.image=FILE. */
    @JvmStatic @Volatile var image: File? = System.getProperty("camera.standin.image")?.let(::File)
    @JvmStatic val framesClosed = AtomicInteger()
    @JvmStatic @Volatile var camera: StandInCamera? = null
        private set
    private val feeds = CopyOnWriteArrayList<Feed>()
    private val previews = ConcurrentHashMap<Preview.SurfaceProvider, Bitmap>()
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
        camera = null
    }

    /** With a picture the device has two camera2 cameras, "0" facing back and "1" front, whose sensor is the picture. */
    internal fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
        val bitmap = image?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
            ?: return Futures.immediateFailedFuture(InitializationException("No camera is available"))
        val manager = context.getSystemService(CameraManager::class.java)
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            if ("$id" in manager.cameraIdList) return@forEachIndexed
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, bitmap.width, bitmap.height))
                set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            }
            Shadow.extract<ShadowCameraManager>(manager).addCamera("$id", characteristics)
        }
        return Futures.immediateFuture(provider)
    }

    internal fun bind(owner: LifecycleOwner, selector: CameraSelector, useCases: Array<out UseCase>): Camera {
        val bitmap = image?.let { BitmapFactory.decodeFile(it.path) }
            ?: throw IllegalArgumentException("No available camera can be found with $selector")
        useCases.filterIsInstance<ImageAnalysis>().forEach { feeds += Feed(owner, it, bitmap).apply { start() } }
        // A Preview gets the picture only if its surface provider is already set at bind time, and
        // the provider is never asked for a surface, unlike CameraX, which starts the preview
        // whenever a provider is set.
        useCases.filterIsInstance<Preview>().forEach { preview -> preview.surfaceProvider?.let { previews[it] = bitmap } }
        val id = if (selector.lensFacing == CameraSelector.LENS_FACING_FRONT) "1" else "0"
        return StandInCamera(selector, Camera2CameraInfoImpl(id, CameraManagerCompat.from(RuntimeEnvironment.getApplication())))
            .also { camera = it }
    }

    internal fun unbindAll() {
        feeds.forEach { it.running = false }
        feeds.clear()
        previews.clear()
    }

    internal fun previewOf(view: PreviewView): Bitmap? = previews[view.surfaceProvider]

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
    /**
     * Each frame has one RGBA plane whatever output format the ImageAnalysis was built with,
     * unlike CameraX, whose analysis frames are YUV_420_888 with three planes unless RGBA_8888
     * output was chosen.
     */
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

/**
 * The bound camera: the camera2 camera (Camera2 interop reaches its id, characteristics and request
 * options), with torch and zoom (1x to 8x) as CameraX reports them.
 */
class StandInCamera(private val selector: CameraSelector, camera2: Camera2CameraInfoImpl) : ForwardingCameraInfo(camera2), Camera {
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

    private val control = object : ForwardingCameraControl(ReflectionHelpers.callConstructor(
        Camera2CameraControlImpl::class.java,
        ClassParameter.from(CameraCharacteristicsCompat::class.java, camera2.cameraCharacteristicsCompat),
        ClassParameter.from(ScheduledExecutorService::class.java, CameraXExecutors.mainThreadExecutor()),
        ClassParameter.from(Executor::class.java, CameraXExecutors.directExecutor()),
        ClassParameter.from(CameraControlInternal.ControlUpdateCallback::class.java, object : CameraControlInternal.ControlUpdateCallback {
            override fun onCameraControlUpdateSessionConfig() {}
            override fun onCameraControlCaptureRequests(captureConfigs: List<CaptureConfig>) {}
        })
    )) {
        override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
            update(this@StandInCamera.torch, if (torch) 1 else 0)
            return Futures.immediateFuture(null)
        }
        override fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
            // An out-of-range ratio is clamped to 1x to 8x here, unlike CameraX, whose future
            // fails with IllegalArgumentException and leaves the zoom unchanged.
            update(zoom, Zoom(ratio.coerceIn(1f, 8f)))
            return Futures.immediateFuture(null)
        }
        // Linear zoom outside 0 to 1 is clamped too: 1.5 gives 1 + 7 × 1.5 = 11.5, then 8x, where
        // CameraX fails the future.
        override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> = setZoomRatio(1f + 7f * linearZoom)
        // Focus and metering finish at once with an empty result that reports no focus success,
        // unlike CameraX, which meters on the camera.
        override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
            Futures.immediateFuture(FocusMeteringResult.emptyInstance())
        override fun cancelFocusAndMetering(): ListenableFuture<Void> = Futures.immediateFuture(null)
        // Setting an index succeeds with 0 although compensation is reported unsupported, while
        // CameraX fails the future when compensation is unsupported.
        override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> = Futures.immediateFuture(0)
    }

    override fun getCameraControl(): CameraControl = control
    override fun getCameraInfo(): CameraInfo = this
    override fun getExtendedConfig(): CameraConfig = CameraConfigs.defaultConfig()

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
    /**
     * Each call gives a new LiveData fixed at OPEN, so observers never see the camera close,
     * unlike CameraX, whose single state LiveData follows the camera.
     */
    override fun getCameraState(): LiveData<CameraState> = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
    override fun getImplementationType() = "camera.standin"
    override fun getCameraSelector() = selector
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class ShadowProcessCameraProviderCompanion {
    @Implementation
    protected fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = CameraStandIn.getInstance(context)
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

/** A PreviewView shows the stand-in camera's picture stretched over the whole view (its bitmap while a bound Preview feeds it). */
@Implements(PreviewView::class)
class ShadowPreviewView : ShadowViewGroup() {
    @RealObject private lateinit var view: PreviewView

    /**
     * The picture is stretched to the view's width and height, unlike CameraX, where it keeps its
     * aspect ratio under the view's scale type, cropped to fill by default.
     */
    @Implementation
    protected fun getBitmap(): Bitmap? = CameraStandIn.previewOf(view)?.takeIf { view.width > 0 && view.height > 0 }
        ?.let { Bitmap.createScaledBitmap(it, view.width, view.height, true) }

    /**
     * Points are normalized by the view size alone, matching the stretched picture, whereas the
     * CameraX factory maps through the preview's transform.
     */
    @Implementation
    protected fun getMeteringPointFactory(): MeteringPointFactory =
        SurfaceOrientedMeteringPointFactory(view.width.toFloat(), view.height.toFloat())
}
