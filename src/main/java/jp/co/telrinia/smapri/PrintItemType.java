/*
 * Lists the kinds of print items and maps format-file text to them.
 */
package jp.co.telrinia.smapri;

public enum PrintItemType {
	UNKNOWN,
	TEXT,
	BARCODE,
	PRICE,
	DATE_TIME,
	SEQUENCE,
	GRAPHIC,
	LINE,
	FRAME,
	TABLE,
	COMMAND;
	
	/**
	 * Accepts the name or a digit 0 to 9, ignoring case, so "Barcode" and "1" both give BARCODE.
	 * Any other text gives UNKNOWN, which has no name or code of its own. fileData must not be
	 * null.
	 */
	static PrintItemType valueOfFileData(String fileData) {
		if (fileData.equalsIgnoreCase("text") || fileData.equalsIgnoreCase("0")) {
			return TEXT;
		} else if (fileData.equalsIgnoreCase("barcode") || fileData.equalsIgnoreCase("1")) {
			return BARCODE;
		} else if (fileData.equalsIgnoreCase("price") || fileData.equalsIgnoreCase("2")) {
			return PRICE;
		} else if (fileData.equalsIgnoreCase("dateTime") || fileData.equalsIgnoreCase("3")) {
			return DATE_TIME;
		} else if (fileData.equalsIgnoreCase("sequence") || fileData.equalsIgnoreCase("4")) {
			return SEQUENCE;
		} else if (fileData.equalsIgnoreCase("graphic") || fileData.equalsIgnoreCase("5")) {
			return GRAPHIC;
		} else if (fileData.equalsIgnoreCase("line") || fileData.equalsIgnoreCase("6")) {
			return LINE;
		} else if (fileData.equalsIgnoreCase("frame") || fileData.equalsIgnoreCase("7")) {
			return FRAME;
		} else if (fileData.equalsIgnoreCase("table") || fileData.equalsIgnoreCase("8")) {
			return TABLE;
		} else if (fileData.equalsIgnoreCase("command") || fileData.equalsIgnoreCase("9")) {
			return COMMAND;
		} else {
			return UNKNOWN;
		}
	}
}
