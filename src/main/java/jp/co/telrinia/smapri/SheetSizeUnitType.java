/*
 * Sheet size unit parsed from "dot" or "0" and "mm" or "1", ignoring case; any other text gives
 * DOT.
 */
package jp.co.telrinia.smapri;

public enum SheetSizeUnitType {
	DOT,
	MM;
	
	static SheetSizeUnitType valueOfFileData(String value) {
		if (value.equalsIgnoreCase("dot")
			|| value.equalsIgnoreCase("0")) {
			return DOT;
		}
		else if (value.equalsIgnoreCase("mm")
			|| value.equalsIgnoreCase("1")) {
			return MM;
		}
		return DOT;
	}
}
