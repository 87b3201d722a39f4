/*
 * Tests the helpers the engine calls: MainHandler running functor messages, ImageUtil converting
 * camera frames and bitmaps, LegacySensorUtil reading the accelerometer, and BIZMediaRecorderUtil
 * choosing a camera. Native graphics mode makes Bitmap store real pixels, so pixel values can be
 * compared. Frame is a fake YUV_420_888 image built from plain byte arrays, so the conversion can
 * be checked byte by byte. Functor calls and disposals are read back from ShadowNativeFunctor,
 * which is reset before each test.
 */
package jp.co.galmemex.bizsd.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.Looper
import dalrira.NativeFunctor
import engine.ShadowNativeFunctor
import java.nio.ByteBuffer
import jp.co.galmemex.bizsd.app.MainHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The engine's helpers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EngineHelpersTest {
    @Before
    fun forgetCalls() = ShadowNativeFunctor.reset()

    @Test
    fun mainHandlerRunsAFunctorMessageThenDisposesIt() {
        val handler = MainHandler()
        // Only messages with what 1 run their functor: 3601 is called once with true, while 3602
        // with what 2 is never called.
        handler.sendMessage(handler.obtainMessage(1, NativeFunctor(3601L)))
        handler.sendMessage(handler.obtainMessage(2, NativeFunctor(3602L)))
        shadowOf(Looper.getMainLooper()).idle()
        // With dispatching turned off, the what 1 functor 3603 is still called, but with null
        // instead of true.
        handler.setEnableDispatching(false)
        handler.sendMessage(handler.obtainMessage(1, NativeFunctor(3603L)))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(true), ShadowNativeFunctor.paramsOf(3601L))
        assertEquals(listOf<Any?>(null), ShadowNativeFunctor.paramsOf(3603L))
        assertEquals(listOf<Any?>(), ShadowNativeFunctor.paramsOf(3602L))
        // 3602 is left to the finalizer, which may dispose it at any time; so may other tests' functors.
        assertEquals(listOf(3601L, 3603L), ShadowNativeFunctor.disposed.filter { it == 3601L || it == 3603L })
    }

    /** A YUV_420_888 frame with semi-planar chroma (pixel stride 2), as cameras deliver it. */
    private class Frame(private val w: Int, private val h: Int, y: ByteArray, uv: ByteArray) : Image() {
        /**
         * Row stride is the width for every plane; pixel stride 1 reads Y densely, and 2 steps
         * over the interleaved partner chroma byte.
         */
        private class Plane(private val bytes: ByteArray, private val row: Int, private val pixel: Int) : Image.Plane() {
            private val buffer = ByteBuffer.wrap(bytes)
            override fun getRowStride() = row
            override fun getPixelStride() = pixel
            override fun getBuffer(): ByteBuffer = buffer
        }
        // U plane starts at uv[0], V plane at uv[1], both over the same interleaved bytes.
        private val planes = arrayOf<Image.Plane>(Plane(y, w, 1), Plane(uv, w, 2), Plane(uv.copyOfRange(1, uv.size), w, 2))
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getPlanes() = planes
        override fun close() {}
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getCropRect() = android.graphics.Rect(0, 0, w, h)
    }

    @Test
    fun imageUtilTurnsYuvIntoNv21AndRotatesMirrorsAndMonochromes() {
        // Y holds 0 to 15 for the 4×4 frame, and uv holds four interleaved U,V pairs for its 2×2
        // chroma samples.
        val y = ByteArray(16) { it.toByte() }
        val uv = byteArrayOf(100, 101, 102, 103, 104, 105, 106, 107)
        // YUV420toNV21 is private, so it is reached by reflection.
        val nv21 = ImageUtil.javaClass.getDeclaredMethod("YUV420toNV21", Image::class.java).apply { isAccessible = true }
            .invoke(ImageUtil, Frame(4, 4, y, uv)) as ByteArray
        // NV21 puts Y first, then V before U in each pair, so 100,101 becomes 101,100 and so on.
        assertArrayEquals(y + byteArrayOf(101, 100, 103, 102, 105, 104, 107, 106), nv21)
        val rgb = ImageUtil.YUV420toBitmap(RuntimeEnvironment.getApplication(), Frame(4, 4, y, uv))
        // RenderScript's natives do nothing under Robolectric, so only the bitmap's size is checked.
        assertEquals(listOf(4, 4), listOf(rgb.width, rgb.height))

        val square = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply {
            setPixel(0, 0, Color.RED); setPixel(1, 0, Color.GREEN); setPixel(0, 1, Color.BLUE); setPixel(1, 1, Color.WHITE)
        }
        fun Bitmap.pixels() = listOf(getPixel(0, 0), getPixel(1, 0), getPixel(0, 1), getPixel(1, 1))
        // Rotating 90° turns the rows R,G over B,W into B,R over W,G.
        assertEquals(listOf(Color.BLUE, Color.RED, Color.WHITE, Color.GREEN), ImageUtil.rotateAndInvert(square, 90, false).pixels())
        // Setting the flag also mirrors the rotated image left to right, giving R,B over G,W.
        assertEquals(listOf(Color.RED, Color.BLUE, Color.GREEN, Color.WHITE), ImageUtil.rotateAndInvert(square, 90, true).pixels())
        val colours = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888).apply {
            setPixel(0, 0, Color.WHITE); setPixel(2, 0, Color.GRAY); setPixel(3, 0, Color.RED); setPixel(4, 0, Color.BLUE)
        }
        // One byte per pixel: white gives 255 (-1), the unset transparent pixel gives 0, gray
        // keeps 0x88, and red and blue give 76 and 29, which are 255 × 0.299 and 255 × 0.114
        // rounded.
        assertArrayEquals(byteArrayOf(-1, 0, 0x88.toByte(), 76, 29), ImageUtil.BitmapTo8Mono(colours))
    }

    @Test
    fun legacySensorUtilReportsTheAccelerometerInG() {
        val context = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val util = LegacySensorUtil(context)
        // With no accelerometer present, starting fails.
        assertFalse(util.startMotionUpdate(20))

        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        assertTrue(util.startMotionUpdate(20))
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.81f, -4.905f, 9.81f)).build())
        // Each axis is divided by -9.81, so 9.81 becomes -1 g and -4.905 becomes 0.5 g.
        assertEquals(listOf(-1f, 0.5f, -1f), listOf(util.accX, util.accY, util.accZ))
        assertTrue(util.accDate != null)

        util.stopMotionUpdate()
        // Stopping unregisters the util from the sensor manager.
        assertFalse(sensors.hasListener(util))
    }

    @Test
    fun mediaRecorderUtilPicksTheCameraFacingTheSourceTypeElseTheFirst() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        // Three cameras are added with ids 7, 8 and 9, one for each lens facing.
        listOf("7" to CameraCharacteristics.LENS_FACING_EXTERNAL, "8" to CameraCharacteristics.LENS_FACING_FRONT,
            "9" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            shadowOf(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics()
                .also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
        // Source type 2 picks the back camera 9 and type 3 the front camera 8; type 0 matches no
        // camera here, so the first id, 7, is returned.
        assertEquals(listOf("9", "8", "7"), listOf(2, 3, 0).map { BIZMediaRecorderUtil.getCameraId(manager, it) })
    }
}
