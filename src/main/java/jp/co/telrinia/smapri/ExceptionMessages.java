/*
 * Holds the English message text of the library's exceptions as constant strings, one getter each.
 * Placeholders are filled with String.format by the caller, in the order the %s markers appear, so
 * a message with two markers needs two arguments.
 */
package jp.co.telrinia.smapri;

/**
 * Messages of the exceptions that the library throws. Those with %s take the named value.
 */
final class ExceptionMessages {

	/**
	 * Private and empty so the class is never instantiated; every getter is static.
	 */
	private ExceptionMessages() {
	}

	static String getArchiveFilePathNotSpecifiedString() {
		return "The path of the archive file is not specified.";
	}

	/**
	 * The %s takes the name of the null argument.
	 */
	static String getArgumentIsNullString() {
		return "The argument %s is null.";
	}

	static String getCharacterCheckAlphaNumericSymbolicString() {
		return "Only letters, digits and symbols can be entered.";
	}

	static String getCharacterCheckAlphaSymbolicString() {
		return "Only letters and symbols can be entered.";
	}

	static String getCharacterCheckKanaAlphaSymbolicString() {
		return "Only kana, letters and symbols can be entered.";
	}

	static String getCharacterCheckKanaNumericString() {
		return "Only kana and digits can be entered.";
	}

	static String getCharacterCheckKanaString() {
		return "Only kana can be entered.";
	}

	/**
	 * FieldValue also raises this when a sequence number or a date-time offset cannot be parsed as
	 * a whole number.
	 */
	static String getCharacterCheckNumericString() {
		return "Only digits can be entered.";
	}

	static String getDirectoryNotCreatedString() {
		return "The directory %s could not be created.";
	}

	static String getDuplicateFontNumberString() {
		return "The font number is defined more than once.";
	}

	static String getDuplicateFormatNumberString() {
		return "The format number is defined more than once.";
	}

	static String getDuplicatePresetNumberString() {
		return "The preset number is defined more than once.";
	}

	static String getDuplicateSearchBarcodeString() {
		return "The search barcode is defined more than once.";
	}

	static String getDuplicateTableNumberString() {
		return "The table number is defined more than once.";
	}

	static String getFieldValueBarcodeCheckDigitCalculationErrorString() {
		return "The check digit of the barcode could not be calculated.";
	}

	static String getFieldValueBarcodeInvalidInputStartPositionString() {
		return "The input start position of the barcode is invalid.";
	}

	/**
	 * FieldValue.build raises this when a field ID already in the chain of values being built
	 * comes round again, e.g. field 1 copies field 2, which copies field 1.
	 */
	static String getFieldValueCircularReferenceString() {
		return "The field refers to itself through its copies.";
	}

	static String getFieldValueEncodingNotSupportedString() {
		return "The encoding %s is not supported.";
	}

	static String getFieldValueFontNotFoundString() {
		return "The font was not found.";
	}

	static String getFieldValueFontNotFoundWithNameString() {
		return "The font %s was not found.";
	}

	static String getFieldValueGraphicFailedToSaveBitmapDataString() {
		return "The bitmap data could not be saved.";
	}

	static String getFieldValueGraphicFailedToSaveCommandDataString() {
		return "The graphic command data could not be saved.";
	}

	static String getFieldValueInvalidCharacterString() {
		return "The character %s cannot be printed.";
	}

	static String getFieldValueNoFieldEntryString() {
		return "No field entry gives a value for this field.";
	}

	/**
	 * getPrintValueBytes raises this when no entry of the field gives any bytes.
	 */
	static String getFieldValueNotSetString() {
		return "A field value is not set.";
	}

	static String getFieldValueQuantityNotSetString() {
		return "The print quantity is not set.";
	}

	static String getFieldValueTableRegistrationNumberStartsWithZeroString() {
		return "The table registration number must not start with zero.";
	}

	static String getFileNotCreatedString() {
		return "The file %s could not be created.";
	}

	/**
	 * FieldValue.readProjectFile fills %s with the resolved path and uses this for any read error,
	 * not only a missing file.
	 */
	static String getFileNotFoundString() {
		return "The file %s was not found.";
	}

	static String getFilePathNotSpecified() {
		return "The file path is not specified.";
	}

	static String getFontFileNotSpecifiedString() {
		return "The font file of %s is not specified.";
	}

	static String getFormatFileNotSpecifiedString() {
		return "The format file of %s is not specified.";
	}

	static String getGreaterThanMaximumValueString() {
		return "Enter a value of %s or less.";
	}

	static String getIncorrectlyEncodedUTF8FileNameString() {
		return "A file name in the archive is not correctly encoded in UTF-8.";
	}

	static String getInputCheckDepthInvalidValueString() {
		return "The print depth is out of range.";
	}

	/**
	 * Two markers, the lower bound then the upper, e.g. String.format with "-5" and "5" gives
	 * "Enter a horizontal position correction from -5 to 5."
	 */
	static String getInputCheckHorizontalPositionCorrectionInvalidValueString() {
		return "Enter a horizontal position correction from %s to %s.";
	}

	static String getInputCheckSheetCutInvalidValueString() {
		return "Enter a sheet cut count of %s or less.";
	}

	static String getInputCheckSpeedInvalidValueString() {
		return "The print speed is out of range.";
	}

	/**
	 * Takes the lower and then the upper bound, like the horizontal message.
	 */
	static String getInputCheckVerticalPositionCorrectionInvalidValueString() {
		return "Enter a vertical position correction from %s to %s.";
	}

	static String getInvalidXmlFileFormatString() {
		return "The XML file %s is not in the correct format.";
	}

	/**
	 * The %s takes the exact character count required.
	 */
	static String getLengthCheckCompletionString() {
		return "Enter exactly %s characters.";
	}

	static String getLengthCheckInputRequiredString() {
		return "Input is required.";
	}

	static String getLengthCheckNoZeroInputString() {
		return "Enter a value other than zero.";
	}

	static String getLengthCheckOverflowString() {
		return "Enter %s characters or less.";
	}

	static String getLessThanMinimumValueString() {
		return "Enter a value of %s or more.";
	}

	/**
	 * FieldValue.priceValue raises this when a price, after a comma is read as a decimal point, is
	 * not a valid decimal number.
	 */
	static String getNotNumericalValueString() {
		return "Enter a number.";
	}

	/**
	 * The %s takes the largest number of decimal places allowed.
	 */
	static String getPriceDecimalPlaceString() {
		return "Enter a price with %s decimal places or less.";
	}

	static String getStoredDirectoryOfArchiveFileNotSpecifiedString() {
		return "The directory to extract the archive into is not specified.";
	}

	static String getTableFileNotSpecifiedString() {
		return "The table file of %s is not specified.";
	}

	static String getXmlFileNotReadString() {
		return "The XML file %s could not be read.";
	}
}
