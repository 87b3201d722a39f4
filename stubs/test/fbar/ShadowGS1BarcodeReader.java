/*
 * Stand-in for the native GS1 reader behind com.cyredor.sdk.android.GS1BarcodeReader (native library
 * fbarReader_sdk_android, not to be had): a Robolectric shadow that decodes with ZXing.
 */
package fbar;

import android.graphics.Bitmap;
import com.cyredor.sdk.android.FBarcodeFormat;
import com.cyredor.sdk.android.GS1BarcodeReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Reads GS1 DataBar, DataBar Expanded and (pure) MaxiCode. DataBar Limited is beyond ZXing and
 * never found. Texts come back as GS1 element strings: "]e0", the elements, FNC1 (GS) between them.
 * A reader made with needCheckGtin returns only codes that begin with a GTIN (AI 01).
 */
@Implements(GS1BarcodeReader.class)
public class ShadowGS1BarcodeReader {
    private static final char GS = (char) 29;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, List<BarcodeFormat>> readers = new ConcurrentHashMap<>();
    private static final Set<Long> gtinChecking = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static long createInstance(int[] decodeFormats, boolean needCheckGtin) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int ordinal : decodeFormats) {
            FBarcodeFormat format = FBarcodeFormat.values()[ordinal];
            if (format == FBarcodeFormat.DataBar) formats.add(BarcodeFormat.RSS_14);
            if (format == FBarcodeFormat.DataBarExpanded) formats.add(BarcodeFormat.RSS_EXPANDED);
            if (format == FBarcodeFormat.MAXICODE) formats.add(BarcodeFormat.MAXICODE);
        }
        long handle = nextHandle.getAndIncrement();
        readers.put(handle, formats);
        if (needCheckGtin) gtinChecking.add(handle);
        return handle;
    }

    @Implementation
    protected static void destroyInstance(long instanceId) {
        readers.remove(instanceId);
        gtinChecking.remove(instanceId);
    }

    /**
     * Fills nativeData as GS1BarcodeReader.buildResult reads it: text, left, top, right, bottom,
     * composite and stacked ("1" or "0"). Returns the FBarcodeFormat ordinal, or -1 for nothing.
     */
    @Implementation
    protected static int readBarcode(long handle, Bitmap bitmap, int x, int y, int width, int height, Object[] nativeData) {
        List<BarcodeFormat> formats = readers.get(handle);
        if (formats == null || formats.isEmpty()) return -1;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, x, y, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats.contains(BarcodeFormat.MAXICODE)) hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        Result result;
        try {
            result = new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (Exception e) {
            return -1;
        }
        String text = toElementString(result);
        if (gtinChecking.contains(handle) && !text.startsWith("]e001")) return -1;
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
        for (ResultPoint p : result.getResultPoints()) {
            left = Math.min(left, p.getX());
            top = Math.min(top, p.getY());
            right = Math.max(right, p.getX() + 1);
            bottom = Math.max(bottom, p.getY() + 1);
        }
        // DataBar points lie on one row: give the box the bars' height.
        float pad = Math.max(0, (right - left) / 4 - (bottom - top) / 2);
        if (result.getResultPoints().length == 0) {
            left = 0; top = 0; right = width; bottom = height; pad = 0;
        }
        nativeData[0] = text;
        nativeData[1] = String.valueOf((int) left + x);
        nativeData[2] = String.valueOf((int) (top - pad) + y);
        nativeData[3] = String.valueOf((int) right + x);
        nativeData[4] = String.valueOf((int) (bottom + pad) + y);
        nativeData[5] = "0";
        nativeData[6] = "0";
        switch (result.getBarcodeFormat()) {
            case RSS_14: return FBarcodeFormat.DataBar.ordinal();
            case RSS_EXPANDED: return FBarcodeFormat.DataBarExpanded.ordinal();
            default: return FBarcodeFormat.MAXICODE.ordinal();
        }
    }

    /** ZXing gives DataBar as the 14-digit GTIN and DataBar Expanded as "(01)...(10)..." text. */
    private static String toElementString(Result result) {
        String text = result.getText();
        if (result.getBarcodeFormat() == BarcodeFormat.RSS_14) return "]e0" + "01" + text;
        if (result.getBarcodeFormat() == BarcodeFormat.RSS_EXPANDED && text.startsWith("(")) {
            return "]e0" + text.substring(1).replaceAll("\\(", String.valueOf(GS)).replaceAll("\\)", "");
        }
        return text;
    }
}
