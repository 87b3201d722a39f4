/*
 * Converts camera frames to bitmaps and grayscale bytes. A YUV_420_888 Image is first repacked
 * into an NV21 byte array (the full Y plane, then interleaved V and U). RenderScript's YUV-to-RGB
 * intrinsic turns that array into an ARGB_8888 Bitmap. Bitmaps can then be rotated and mirrored,
 * or reduced to one byte per pixel through the native interop call.
 */
package jp.co.galmemex.bizsd.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import jp.co.galmemex.bizsd.interop.ImageUtilInterop
import java.nio.ByteBuffer
import kotlin.jvm.JvmStatic

/**
 * yuv画像変換系ユーティリティクラス
 */
@Suppress("unused")
object ImageUtil {

    /**
     * YUV_420_888 to NV21
     */
    private fun YUV420toNV21(image_yuv: Image) : ByteArray {

        val crop: Rect = image_yuv.cropRect
        val format: Int = image_yuv.format
        val width: Int = crop.width()
        val height: Int = crop.height()
        val planes: Array<Image.Plane> = image_yuv.planes
        // For YUV_420_888 the bits per pixel are 12, so a 640x480 crop needs 307200 Y bytes plus
        // 153600 chroma bytes, 460800 in all.
        val data = ByteArray(width * height * ImageFormat.getBitsPerPixel(format) / 8)
        val rowData = ByteArray(planes[0].rowStride)
        var channelOffset = 0
        var outputStride = 1
        for (i in planes.indices) {
            when (i) {
                0 -> {
                    channelOffset = 0
                    outputStride = 1
                }
                1 -> {
                    // The U plane fills the odd bytes after the Y block and the V plane (offset
                    // width*height) fills the even ones, which gives NV21's V,U order.
                    channelOffset = width * height + 1
                    outputStride = 2
                }
                2 -> {
                    channelOffset = width * height
                    outputStride = 2
                }
                else -> {}
            }
            val buffer = planes[i].buffer
            val rowStride = planes[i].rowStride
            val pixelStride = planes[i].pixelStride
            // Chroma planes are subsampled by two in both directions, so a 640x480 crop yields
            // 320x240 samples for each plane, and the crop origin is halved too.
            val shift = if (i == 0) 0 else 1
            val w = width shr shift
            val h = height shr shift
            buffer.position(rowStride * (crop.top shr shift) + pixelStride * (crop.left shr shift))
            for (row in 0 until h) {
                var length: Int
                // Fast path: densely packed luma is copied one row at a time with a single bulk
                // get.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w
                    buffer.get(data, channelOffset, length)
                    channelOffset += length
                } else {
                    // Otherwise the row is read up to its last sample into rowData, and every
                    // pixelStride-th byte is scattered with step outputStride; for example, w=320
                    // with pixelStride=2 reads 639 bytes.
                    length = (w - 1) * pixelStride + 1
                    buffer.get(rowData, 0, length)
                    for (col in 0 until w) {
                        data[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                    }
                }
                // Skips the row padding to reach the start of the next row. This is not done after
                // the last row, since the buffer may end right after its final sample.
                if (row < h - 1) buffer.position(buffer.position() + rowStride - length)
            }
        }
        return data
    }

    /**
     * NV21 to Bitmap
     */
    @JvmStatic
    fun NV21toBitmap(context: Context, bytes_nv21 : ByteArray, width : Int, height : Int): Bitmap {

        // Each call creates and destroys its own RenderScript context and allocations. The input
        // is a flat U8 array of the NV21 bytes; the output is a width x height RGBA grid.
        val rs = RenderScript.create(context)
        val yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
        val yuvType = Type.Builder(rs, Element.U8(rs)).setX(bytes_nv21.size)
        val inAllc = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT)
        val rgbaType = Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height)
        val outAllc = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT)
        inAllc.copyFrom(bytes_nv21)
        yuvToRgb.setInput(inAllc)
        inAllc.destroy() // メモリ回収

        // Runs the conversion over every output cell, then copies the result into a new ARGB_8888
        // bitmap of the same size.
        yuvToRgb.forEach(outAllc)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        outAllc.copyTo(bitmap)
        outAllc.destroy() // メモリ回収

        rs.destroy() // メモリ回収
        return bitmap
    }

    /**
     * YUV_420_888 to Bitmap
     */
    @JvmStatic
    fun YUV420toBitmap(context: Context, image_yuv: Image): Bitmap {
        return NV21toBitmap(context, YUV420toNV21(image_yuv), image_yuv.width, image_yuv.height)
    }

    /**
     * Bitmap rotate
     */
    @JvmStatic
    fun rotateAndInvert(origin : Bitmap, rotationDegrees : Int, invert : Boolean): Bitmap {
        // Rotation is applied first and the horizontal flip after it, so mirroring happens in the
        // rotated frame. The filter flag smooths non-right angles, and the output size follows the
        // rotated bounds.
        val matrix = Matrix().apply {
            setRotate(rotationDegrees.toFloat())
            if (invert) {
                postScale(-1f, 1f)
            }
        }
        return Bitmap.createBitmap(origin, 0, 0, origin.width, origin.height, matrix, true)
    }

    /**
     * ARGB_8888 to 8bit mono
     */
    @JvmStatic
    fun BitmapTo8Mono(bitmap_rgb8888 : Bitmap) : ByteArray {

        val width  = bitmap_rgb8888.width
        val height = bitmap_rgb8888.height

        // The heap buffer is sized to byteCount, and its backing array is handed to the native
        // routine along with width and height. The output holds exactly one byte per pixel.
        val bytes_argb = ByteBuffer.allocate(bitmap_rgb8888.byteCount).apply {
            bitmap_rgb8888.copyPixelsToBuffer(this)
        }
        val bytes_8mono = ByteArray(width * height)
        val byte_array: ByteArray = bytes_argb.array()
        ImageUtilInterop.nativeARGBToMono(byte_array, bytes_8mono, width, height)
        return bytes_8mono
    }
}
