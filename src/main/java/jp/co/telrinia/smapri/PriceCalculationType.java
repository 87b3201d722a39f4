/*
 * Lists the price calculation modes and maps the text stored in format files to one of them.
 */
package jp.co.telrinia.smapri;

public enum PriceCalculationType {
	NO_CALCULATION,
	TAX_INCLUDED,
	TAX_INCLUDED_DECIMAL,
	TAX_EXCLUDED,
	DISCOUNT_PERCENT;
	
	/**
	 * Matches either the name or its digit code, ignoring case, so "TAXEXCLUDED" and "2" both give
	 * TAX_EXCLUDED and "5" gives TAX_INCLUDED_DECIMAL. Any other text, such as "4", falls back to
	 * NO_CALCULATION. fileData must not be null because equalsIgnoreCase is called on it.
	 */
	static PriceCalculationType valueOfFileData(String fileData) {
		if (fileData.equalsIgnoreCase("noCalculation") || fileData.equalsIgnoreCase("0")) {
			return NO_CALCULATION;
		} else if (fileData.equalsIgnoreCase("taxIncluded") || fileData.equalsIgnoreCase("1")) {
			return TAX_INCLUDED;
		} else if (fileData.equalsIgnoreCase("taxInclidedDecimal") || fileData.equalsIgnoreCase("5")) {
			return TAX_INCLUDED_DECIMAL;
		} else if (fileData.equalsIgnoreCase("taxExcluded") || fileData.equalsIgnoreCase("2")) {
			return TAX_EXCLUDED;
		} else if (fileData.equalsIgnoreCase("discountPercent") || fileData.equalsIgnoreCase("3")) {
			return DISCOUNT_PERCENT;
		} else {
			return NO_CALCULATION;
		}
	}
}
