/*
 * Stand-in for the native engine's image conversion (the engine is not rebuilt here): a Robolectric
 * shadow converting ARGB_8888 pixels, in the byte order that Bitmap.copyPixelsToBuffer gives on this
 * host (found from one known pixel), to one luminance byte per pixel.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.nio.ByteBuffer;
import jp.co.galmemex.bizsd.interop.ImageUtilInterop;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageUtilInterop.class)
public class ShadowImageUtilInterop {
    @Implementation
    protected static void nativeARGBToMono(byte[] argb, byte[] mono, int width, int height) {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.setPixel(0, 0, Color.rgb(1, 2, 3));
        ByteBuffer order = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(order);
        int[] at = new int[256]; // at[1], at[2], at[3]: the offsets of red, green and blue
        for (int i = 0; i < 4; i++) {
            at[order.get(i) & 0xff] = i;
        }
        int stride = height > 0 ? argb.length / height : 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * stride + x * 4;
                int r = argb[i + at[1]] & 0xff, g = argb[i + at[2]] & 0xff, b = argb[i + at[3]] & 0xff;
                mono[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            }
        }
    }
}
