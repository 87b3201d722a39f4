/*
 * Rounding methods read from format file text. Each constant matches its case-insensitive name or
 * its digit "0" to "3" in declaration order. Unrecognised text falls back to ROUNDED_NEAREST, not
 * to the first constant.
 */
package jp.co.telrinia.smapri;

public enum RoundingMethodType {
	ROUND_DOWN,
	ROUND_UP,
	ROUNDED_NEAREST,
	ROUND_UP_FIRST_DECIMAL_PLACE;
	
	static RoundingMethodType valueOfFileData(String value) {
		if (value.equalsIgnoreCase("roundDown")
			|| value.equalsIgnoreCase("0")) {
			return ROUND_DOWN;
		}
		else if (value.equalsIgnoreCase("roundUp")
			|| value.equalsIgnoreCase("1")) {
			return ROUND_UP;
		}
		else if (value.equalsIgnoreCase("roundedNearest")
			|| value.equalsIgnoreCase("2")) {
			return ROUNDED_NEAREST;
		}
		else if (value.equalsIgnoreCase("RoundUpFirstDecimalPlace")
			|| value.equalsIgnoreCase("3")) {
			return ROUND_UP_FIRST_DECIMAL_PLACE;
		}
		return ROUNDED_NEAREST;
	}
}
