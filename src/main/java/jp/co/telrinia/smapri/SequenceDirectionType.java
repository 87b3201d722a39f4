/*
 * Sequence direction parsed from "addition" or "0" and "subtraction" or "1", ignoring case; any
 * other text counts as ADDITION.
 */
package jp.co.telrinia.smapri;

enum SequenceDirectionType {
	ADDITION,
	SUBTRACTION;
	
	static SequenceDirectionType valueOfFileData(String value) {
		if (value.equalsIgnoreCase("addition")
			|| value.equalsIgnoreCase("0")) {
			return ADDITION;
		}
		else if (value.equalsIgnoreCase("subtraction")
			|| value.equalsIgnoreCase("1")) {
			return SUBTRACTION;
		}
		return ADDITION;
	}
}
