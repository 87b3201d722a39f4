/*
 * Wraps a native decoder instance through JNI. The constructor creates it from format ordinals,
 * and decode has native readBarcode fill an Object array that buildResult turns into an
 * FBarResult. close, or finalize as a fallback, destroys the instance and zeroes the handle, so a
 * second release does nothing.
 */
package com.cyredor.sdk.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class GS1BarcodeReader implements AutoCloseable {
    public long nativeHandle = 0;

    static {
    	System.loadLibrary("fbarReader_sdk_android");
    }
    public GS1BarcodeReader(FBarcodeFormat[] decodeFormats, boolean needCheckGtin) {
        // 将FBarcodeFormat数组转换为int数组传递给本地代码
        int[] formatOrdinals = new int[decodeFormats.length];
        for (int i = 0; i < decodeFormats.length; i++) {
            // Ordinals cross the native boundary, so FBarcodeFormat's order must match what the
            // native side expects; buildResult maps back with values()[type].
            formatOrdinals[i] = decodeFormats[i].ordinal();
        }
        this.nativeHandle = createInstance(formatOrdinals, needCheckGtin);
    }

    public FBarResult decode(Bitmap bitmap) {
        int x = 0;
        int y = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Object[] results = new Object[9];

        // The whole bitmap is searched; a negative return means nothing was found, and a
        // non-negative one is the FBarcodeFormat ordinal of the barcode.
        int ret = readBarcode(nativeHandle, bitmap, x, y, width, height, results);
        if (ret >= 0)
            return buildResult(results, ret);
        else
            return FBarResult.empty();
    }

    @Override
    public void close() {
        if (nativeHandle != 0) {
            destroyInstance(nativeHandle);
            nativeHandle = 0;
        }
    }
    /**
     * Slot layout: 0 holds the raw text, 1 to 4 the left, top, right and bottom edges as strings,
     * and 5 and 6 the composite and stacked flags, where "1" means true; slots 7 and 8 are not
     * read here.
     */
    public final FBarResult buildResult(Object[] nativeData, int type) {
        // Convert left, top, right, bottom to integers from strings
    	int left = toInt((String)nativeData[1]);
        int top = toInt((String)nativeData[2]);
        int right = toInt((String)nativeData[3]);
        int bottom = toInt((String)nativeData[4]);
    	return new FBarResult(FBarcodeFormat.values()[type], (String) nativeData[0], 
    			new Rect(left, top, right, bottom),1 == toInt(((String) nativeData[5])),  1 == toInt(((String) nativeData[6])));
    }

    // Values that cannot be parsed count as 0
    public final int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            if (nativeHandle != 0) {
                destroyInstance(nativeHandle);
                nativeHandle = 0;
            }
        } finally {
            super.finalize();
        }
    }

    // Native methods for interacting with the JNI wrapper
    private static native long createInstance(int[] decodeFormats, boolean needCheckGtin);
    private static native void destroyInstance(long instanceId);
    private static native int readBarcode(long fbHandler, Bitmap bitmap, int x, int y, int width, int height, Object[] nativeData);
}
