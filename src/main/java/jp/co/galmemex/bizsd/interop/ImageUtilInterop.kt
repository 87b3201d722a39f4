/*
 * Static native helper taking caller-allocated ARGB and mono byte arrays plus dimensions.
 */
package jp.co.galmemex.bizsd.interop

class ImageUtilInterop {
    companion object {
        @JvmStatic
        external fun nativeARGBToMono(argb: ByteArray, mono: ByteArray, width: Int, height: Int)
    }
}
