/*
 * Rounding place read from format file text, matched by case-insensitive name or by digit "0" to
 * "4" in declaration order. Unrecognised text falls back to ONE_PLACE_OF_DECIMALS rather than to
 * the first constant, so a maintainer must not assume ordinal 0 as the default.
 */
package jp.co.telrinia.smapri;

enum RoundingPlaceType {
	TENS_PLACE,
	ONES_PLACE,
	ONE_PLACE_OF_DECIMALS,
	TWO_PLACES_OF_DECIMALS,
	THREE_PLACES_OF_DECIMALS;
	
	static RoundingPlaceType valueOfFileData(String value) {
		if (value.equalsIgnoreCase("tensPlace")
			|| value.equalsIgnoreCase("0")) {
			return TENS_PLACE;
		}
		else if (value.equalsIgnoreCase("onesPlace")
			|| value.equalsIgnoreCase("1")) {
			return ONES_PLACE;
		}
		else if (value.equalsIgnoreCase("onePlaceOfDecimals")
			|| value.equalsIgnoreCase("2")) {
			return ONE_PLACE_OF_DECIMALS;
		}
		else if (value.equalsIgnoreCase("twoPlacesOfDecimals")
			|| value.equalsIgnoreCase("3")) {
			return TWO_PLACES_OF_DECIMALS;
		}
		else if (value.equalsIgnoreCase("threePlacesOfDecimals")
			|| value.equalsIgnoreCase("4")) {
			return THREE_PLACES_OF_DECIMALS;
		}
		return ONE_PLACE_OF_DECIMALS;
	}
}
