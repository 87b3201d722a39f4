/*
 * Screen to return to after a quantity entry. The file text matches a constant by its
 * case-insensitive name or by its digit "0" to "2" in declaration order, and any other text falls
 * back to NOT_SPECIFIED.
 */
package jp.co.telrinia.smapri;

public enum ReturningScreenType {
	FORMAT_SELECTION_SCREEN,
	FIRST_FIELD_ENTRY_SCREEN,
	NOT_SPECIFIED;
	
	static ReturningScreenType valueOfFileData(String value) {
		if (value.equalsIgnoreCase("formatSelectionScreen") ||	value.equalsIgnoreCase("0")) {
			return FORMAT_SELECTION_SCREEN;
		}
		else if (value.equalsIgnoreCase("firstFieldEntryScreen") ||	value.equalsIgnoreCase("1")) {
			return FIRST_FIELD_ENTRY_SCREEN;
		}
		else if (value.equalsIgnoreCase("notSpecified") || value.equalsIgnoreCase("2")) {
			return NOT_SPECIFIED;
		}
		return NOT_SPECIFIED;
	}
}
