package jp.co.telrinia.smapri;

/**
 * バーコードの種類
 */
public enum BarcodeType {
	/** JAN/EAN-13 - ean13 */
	EAN13,
	/** JAN/EAN-8 - ean8 */
	EAN8,
	/** JAN/EAN-13 価格バーコード - ean13Price */
	EAN13_PRICE,
	/** UPC-A - upcA */
	UPC_A,
	/** ITF - itf */
	ITF,
	/** CODE39 - code39 */
	CODE39,
	/** CODE128 - code128 */
	CODE128,
	/** NW-7 - nw7 */
	NW7,
	/** GS1-128 - gs1_128 */
	GS1_128,
	/** QRコード - qrCode */
	QR_CODE,
	/** その他 */
	UNKNOWN;

	/**
	 * Accepts the file name of the type in any case, or its position as a number; anything else
	 * gives UNKNOWN. The value must not be null.
	 */
	static BarcodeType valueOfFileData(String value) {
		String[] names = { "ean13", "ean8", "ean13Price", "upcA", "itf", "code39", "code128", "nw7", "gs1_128", "qrCode" };
		BarcodeType[] types = values();
		for (int i = 0; i < names.length; i++) {
			if (value.equalsIgnoreCase(names[i]) || value.equals(Integer.toString(i))) {
				return types[i];
			}
		}
		return UNKNOWN;
	}

	/**
	 * Whether the last digit is a modulus-10 (weights 3 and 1) check digit.
	 */
	boolean hasModulus10CheckDigit() {
		switch (this) {
		case EAN13:
		case EAN8:
		case EAN13_PRICE:
		case UPC_A:
		case ITF:
			return true;
		default:
			return false;
		}
	}
}
