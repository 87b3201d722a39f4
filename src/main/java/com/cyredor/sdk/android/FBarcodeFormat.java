/*
 * Barcode formats; ordinals are shared with the native reader, so order matters.
 */
package com.cyredor.sdk.android;

public enum FBarcodeFormat {
	AZTEC,
	CODABAR,
	CODE_39,
	CODE_93,
	CODE_128,
	DATA_MATRIX,
	EAN_8,
	EAN_13,
	ITF,
	MAXICODE,
	PDF_417,
	QR_CODE,
	DataBar,
	DataBarExpanded,
	UPC_A,
	UPC_E,
	DataBarLimited
}
