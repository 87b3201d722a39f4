/*
 * Stand-in for the native engine's image conversion (the engine is not rebuilt here): a Robolectric
 * shadow converting ARGB_8888 pixels (RGBA byte order, as Bitmap.copyPixelsToBuffer gives them) to
 * one luminance byte per pixel.
 */
package engine;

import jp.co.galmemex.bizsd.interop.ImageUtilInterop;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageUtilInterop.class)
public class ShadowImageUtilInterop {
    @Implementation
    protected static void nativeARGBToMono(byte[] argb, byte[] mono, int width, int height) {
        int stride = height > 0 ? argb.length / height : 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * stride + x * 4;
                int r = argb[i] & 0xff, g = argb[i + 1] & 0xff, b = argb[i + 2] & 0xff;
                mono[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            }
        }
    }
}
