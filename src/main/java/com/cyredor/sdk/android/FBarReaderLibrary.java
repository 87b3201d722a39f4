/*
 * Finds the single barcode nearest the centre of the images and reports it to a listener. It
 * splits the requested formats between two decoders: ML Kit handles the common 1D/2D formats, and
 * the native GS1BarcodeReader handles DataBar variants and MaxiCode. detect runs the native decode
 * on the first bitmap and ML Kit scans on the first and, when consistency is on, the last bitmap,
 * all in parallel. It then chooses one result in a fixed priority order. Both decoders accept a
 * barcode only if its bounding box contains the image centre; formatToFlag and flagToFormat
 * translate between FBarcodeFormat and ML Kit format flags.
 */
package com.cyredor.sdk.android;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class FBarReaderLibrary {
	public interface OnBarcodeListener {
		void onComplete(FBarResult result);
	}

	/**
	 * Maps a format to its ML Kit flag; DataBar, DataBarLimited, DataBarExpanded and MAXICODE fall
	 * to the default and give -1, which is why detect removes them with isDataBarOrMaxicode before
	 * calling this.
	 */
	public static int formatToFlag(FBarcodeFormat format) {
		switch (format) {
		case UPC_A:
			return Barcode.FORMAT_UPC_A;
		case UPC_E:
			return Barcode.FORMAT_UPC_E;
		case EAN_13:
			return Barcode.FORMAT_EAN_13;
		case EAN_8:
			return Barcode.FORMAT_EAN_8;
		case CODABAR:
			return Barcode.FORMAT_CODABAR;
		case CODE_39:
			return Barcode.FORMAT_CODE_39;
		case CODE_93:
			return Barcode.FORMAT_CODE_93;
		case CODE_128:
			return Barcode.FORMAT_CODE_128;
		case ITF:
			return Barcode.FORMAT_ITF;
		case QR_CODE:
			return Barcode.FORMAT_QR_CODE;
		case DATA_MATRIX:
			return Barcode.FORMAT_DATA_MATRIX;
		case PDF_417:
			return Barcode.FORMAT_PDF417;
		case AZTEC:
			return Barcode.FORMAT_AZTEC;
		default:
			return -1;
		}
	}

	/**
	 * Reverse of formatToFlag; a flag not listed gives null, and toResult stores that null as the
	 * result's format.
	 */
	public static FBarcodeFormat flagToFormat(int flag) {
		switch (flag) {
		case Barcode.FORMAT_UPC_A:
			return FBarcodeFormat.UPC_A;
		case Barcode.FORMAT_UPC_E:
			return FBarcodeFormat.UPC_E;
		case Barcode.FORMAT_EAN_13:
			return FBarcodeFormat.EAN_13;
		case Barcode.FORMAT_EAN_8:
			return FBarcodeFormat.EAN_8;
		case Barcode.FORMAT_CODABAR:
			return FBarcodeFormat.CODABAR;
		case Barcode.FORMAT_CODE_39:
			return FBarcodeFormat.CODE_39;
		case Barcode.FORMAT_CODE_93:
			return FBarcodeFormat.CODE_93;
		case Barcode.FORMAT_CODE_128:
			return FBarcodeFormat.CODE_128;
		case Barcode.FORMAT_ITF:
			return FBarcodeFormat.ITF;
		case Barcode.FORMAT_QR_CODE:
			return FBarcodeFormat.QR_CODE;
		case Barcode.FORMAT_DATA_MATRIX:
			return FBarcodeFormat.DATA_MATRIX;
		case Barcode.FORMAT_PDF417:
			return FBarcodeFormat.PDF_417;
		case Barcode.FORMAT_AZTEC:
			return FBarcodeFormat.AZTEC;
		default:
			return null;
		}
	}

	/**
	 * Precondition: formats must be non-empty, because formats.get(0) runs before the try and
	 * would throw to the caller; detect checks isEmpty first.
	 */
	public static FBarResult scanBarcodes(Bitmap bitmap, List<Integer> formats) {
		FBarResult result = null;
		com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder builder = 
		new com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder();
		// The ML Kit builder takes one required format plus varargs, so the list is split into
		// head and tail, e.g. [QR_CODE flag, EAN_13 flag] becomes first = QR_CODE and rest =
		// {EAN_13}.
		builder.setBarcodeFormats(formats.get(0), formats.stream().skip(1L).mapToInt(f -> f).toArray());
		BarcodeScannerOptions options = builder.build();
		BarcodeScanner scanner = null;
		try {
			scanner = BarcodeScanning.getClient(options);
			InputImage image;
			// Rotation 0 means the bitmap is decoded as it stands, with no orientation correction.
			image = InputImage.fromBitmap(bitmap, 0);
			// The ML Kit task reports through callbacks; every branch completes this future, so
			// the thread below can block on a single value.
			var future = new CompletableFuture<FBarResult>();
			scanner.process(image)
			.addOnSuccessListener(barcodes -> {
				if(barcodes != null && !barcodes.isEmpty()) {
					// Centre of the image, e.g. 640x480 gives (320, 240); only the first barcode
					// whose box contains that point is kept, and barcodes elsewhere in the frame
					// are ignored.
					int centerX = image.getWidth() / 2;
					int centerY = image.getHeight() / 2;
					Optional<Barcode> barcode = barcodes.stream()
					.filter(l -> l.getBoundingBox().contains(centerX, centerY)).findFirst();
					if (barcode.isPresent()) {
						future.complete(toResult(barcode));
					} else
						future.complete(FBarResult.empty());
				} else
					future.complete(FBarResult.empty());
			}).addOnFailureListener(ex -> {
				// A decoding failure gives an empty result instead of an exception.
				future.complete(FBarResult.empty());
			});
			// Waits at most one second; a timeout or any other exception goes to the catch and
			// returns an empty result.
			result = future.get(1L, TimeUnit.SECONDS);
		} catch (Exception e) {
			return FBarResult.empty();
		} finally {
			// The scanner is closed on every path, including timeout, because it is created inside
			// the try.
			if (scanner != null)
				scanner.close();
		}
		return result;
	}

	/**
	 * Precondition: the Optional must hold a value, or get() throws; scanBarcodes only calls this
	 * after isPresent.
	 */
	public static FBarResult toResult(Optional<Barcode> barcode) {
		var l = barcode.get();
		// When the raw value is null or empty but raw bytes exist, the bytes are decoded as
		// Shift_JIS; if that charset is unavailable the text stays empty.
		String s = l.getRawValue() == null ? "" : l.getRawValue();
		if (s.isEmpty() && l.getRawBytes() != null)
			try {
				s = new String(l.getRawBytes(), "Shift_JIS");
			} catch (UnsupportedEncodingException e) {
			}
		// Composite and stacked are always false for ML Kit results.
		var result = new FBarResult(flagToFormat(l.getFormat()), s, l.getBoundingBox(), false, false);
		// A leading FNC1 character (ASCII 29) or the "]C1" symbology identifier marks the result
		// as GS1.
		result.setGs1(s.startsWith(String.valueOf(FBarResult.FNC1)) || s.startsWith(FBarResult.FNC1_STR));
		return result;
	}

	/**
	 * allowNonGtin is inverted into the reader's needCheckGtin flag; try-with-resources releases
	 * the native instance even when decode throws.
	 */
	public static FBarResult decodeGs1(Bitmap bitmap, List<FBarcodeFormat> formats, boolean allowNonGtin) {
		FBarcodeFormat[] decodefmts = formats.stream().toArray(sz -> new FBarcodeFormat[sz]);
		try (var gsReader = new GS1BarcodeReader(decodefmts, !allowNonGtin)) {
			var result = gsReader.decode(bitmap);
			if (result.getBarcodeRawStr().isBlank())
				return FBarResult.empty();
			int centerX = bitmap.getWidth() / 2;
			int centerY = bitmap.getHeight() / 2;
			// Same centre rule as scanBarcodes; a result that passes is always flagged GS1.
			if (result.getBoundingBox().contains(centerX, centerY)) {
				result.setGs1(true);
				return result;
			} else {
				return FBarResult.empty();
			}
		}
	}

	/**
	 * These four formats are exactly the ones routed to the native reader instead of ML Kit.
	 */
	public static boolean isDataBarOrMaxicode(FBarcodeFormat format) {
		return Arrays.asList(
			FBarcodeFormat.DataBar,
			FBarcodeFormat.DataBarLimited,
			FBarcodeFormat.DataBarExpanded,
			FBarcodeFormat.MAXICODE
		).contains(format);
	}

	/**
	 * Blocks with no timeout; an interrupt restores the thread's interrupt flag, and any other
	 * failure, such as an ExecutionException from the task, becomes an empty result.
	 */
	private static FBarResult getOrEmpty(Future<FBarResult> task) {
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
		}
		return FBarResult.empty();
	}

	/**
	 * Runs synchronously and calls the listener on the calling thread; with null or empty bitmaps
	 * the listener is called at once with an empty result.
	 */
	public static void detect(List<Bitmap> bitmaps, FBarcodeOption option, OnBarcodeListener listener) {
		if (bitmaps == null || bitmaps.isEmpty()) {
			listener.onComplete(FBarResult.empty());
			return;
		}
		// With a single bitmap, first and last are the same image.
		var lastImg = bitmaps.get(bitmaps.size() - 1);
		var firstImg = bitmaps.get(0);
		List<Integer> formatFlags = option.getBarcodeFormats().stream()
		.filter(f -> !isDataBarOrMaxicode(f)).map(FBarReaderLibrary::formatToFlag).collect(Collectors.toList());
		List<FBarcodeFormat> gsFormats = option.getBarcodeFormats().stream()
		.filter(FBarReaderLibrary::isDataBarOrMaxicode).collect(Collectors.toList());

		// One thread per task, so the three decodes run at the same time.
		ExecutorService executor = Executors.newFixedThreadPool(3);
		Future<FBarResult> gsTask = executor.submit(()->{
			if (!gsFormats.isEmpty()) {
				return decodeGs1(firstImg, gsFormats, !option.isGtinOnly());
			} else 
				return FBarResult.empty();
		});
		Future<FBarResult> scanFirst = executor.submit(()->{
			if (!formatFlags.isEmpty() ) {
				return scanBarcodes(firstImg, formatFlags);
			} else
				return FBarResult.empty();
		});
		// The last image is scanned only when consistency is on; otherwise this task returns empty
		// at once.
		Future<FBarResult> scanLast = executor.submit(()->{
			if (!formatFlags.isEmpty() && option.isConsistency()) {
				return scanBarcodes(lastImg, formatFlags);
			} else
				return FBarResult.empty();
		});

		FBarResult final_result = FBarResult.empty();
		FBarResult result4First = FBarResult.empty();
		FBarResult result4Last = FBarResult.empty();
		try {
			// A failed get leaves only its own result empty.
			final_result = getOrEmpty(gsTask);
			result4First = getOrEmpty(scanFirst);
			result4Last = getOrEmpty(scanLast);
		} finally {
			// Shutdown runs only after all three gets; threads still running after one more second
			// are interrupted with shutdownNow.
			executor.shutdown();
			try {
				if (!executor.awaitTermination(1L, TimeUnit.SECONDS)) {
					executor.shutdownNow();
				}
			} catch (InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		// Priority: a native GS1 result wins; otherwise, without consistency, the first image's ML
		// Kit result is used; with consistency, the first and last raw strings must be equal and
		// the last image's result, with its bounding box, is delivered.
		if (listener != null) {
			if (!final_result.getBarcodeRawStr().isBlank()) {
				listener.onComplete(final_result);
				return;
			} else if (!result4First.getBarcodeRawStr().isBlank() && !option.isConsistency()) {
				listener.onComplete(result4First);
				return;
			} else if (!result4First.getBarcodeRawStr().isBlank() && option.isConsistency()) {
				// If the last scan found nothing, the strings differ and an empty result follows;
				// e.g. "4901234567894" against "4901234567890" also gives empty.
				if (result4First.getBarcodeRawStr().equals(result4Last.getBarcodeRawStr())) {
					listener.onComplete(result4Last);
					return;
				}
			}
			listener.onComplete(FBarResult.empty());
		}
	}
}
