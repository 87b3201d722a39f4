/*
 * Supplies a price input field whose settings come from FormatPriceFieldEntryFileData, which each
 * getter reads through getFileData. It adds currency prefix and suffix, decimal places, min/max
 * bounds, calculation type and a rounding method that can be changed at run time. Entered values
 * pass checkCharacter, which admits only digits, '.' and '-', and checkValue, which parses them as
 * BigDecimal and enforces scale and range. Decimal commas are turned into dots before checking and
 * produced in place of dots for default values, depending on the default locale.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class PriceFieldEntry extends FieldEntry {
	private static final long serialVersionUID = -1929442072208039881L;
	
	/**
	 * Starts as the rounding method from file data and can be replaced through setRoundingMethod.
	 * getDefaultRoundingMethod always re-reads the file value rather than this field.
	 */
	private RoundingMethodType mRoundingMethodType;

	PriceFieldEntry(FormatPriceFieldEntryFileData fileData, FormatItemFinder formatItemFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatItemFinder, projectFinder);
		// Set after super() so that getFileData already returns this entry's file data.
		mRoundingMethodType = getDefaultRoundingMethod();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String getFieldName() {
		// The input name is preferred; when it is null or empty the fixed name is used, and null
		// becomes "".
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		
		String name = fileData.getInputName();
		if (name == null) {
			name = "";
		}
		if (name.length() <= 0) {
			name = fileData.getFixedName();
			if (name == null) {
				name = "";
			}
		}
		return name;
	}

	@Override
	public int getFieldPresetNumber() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getPresetNumber();
	}
	
	@Override
	public int getLength() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getInputLength();
	}
	
	@Override
	public CharacterCheckType getCharacterCheckType() {
		return CharacterCheckType.ALPHA_NUMERIC_SYMBOLIC;
	}

	@Override
	public LengthCheckType getLengthCheckType() {
		// A price may be left empty only when the format finder allows no price.
		if (getFormatFinder().isAllowNoPrice()) {
			return LengthCheckType.DONT_CARE;
		}
		return LengthCheckType.INPUT_REQUIRED;
	}

	@Override
	public String getDefaultValue() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		String value = fileData.getInputDefaultValue();
		if (value == null) {
			value = "";
		}
		// Locales whose number format has no '.' use ',' as the decimal separator
		if (! NumberFormat.getNumberInstance(Locale.getDefault()).format(1.1).contains(".")) {
			value = value.replace('.', ',');
		}
		return value;
	}
	
	@Override
	public String getPrefix() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		// The currency symbol is returned only when the position is PREFIX; getSuffix does the
		// same for SUFFIX, so a symbol appears on at most one side.
		CurrencySymbolPositionType currencySymbolPositionType = CurrencySymbolPositionType.valueOfFileData(fileData.getCurrencySymbolPosition());
		switch (currencySymbolPositionType) {
		case PREFIX:
			return fileData.getCurrencySymbol();
		default:
			return "";
		}
	}

	@Override
	public String getSuffix() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		CurrencySymbolPositionType currencySymbolPositionType = CurrencySymbolPositionType.valueOfFileData(fileData.getCurrencySymbolPosition());
		switch (currencySymbolPositionType) {
		case SUFFIX:
			return fileData.getCurrencySymbol();
		default:
			return "";
		}
	}
	
	@Override
	public String getValue() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		// With an input length of 0 the field is not editable, so the fixed value from file data
		// is returned instead of the entered one.
		if (fileData.getInputLength() > 0) {
			return super.getValue();
		} else {
			return fileData.getFixedValue();
		}
	}
	
	public int getDecimalPlace() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getDecimalPlaces();
	}
	
	public BigDecimal getMinValue() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getInputMinValue();
	}
	
	public BigDecimal getMaxValue() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getInputMaxValue();
	}
	
	@Override
	public boolean isInputItem() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		// An item counts as input only when it has a positive input length and is flagged as input
		// in the file data.
		return ((fileData.getInputLength() > 0) && fileData.getIsInput());
	}
	
	@Override
	public boolean isSetPresetDataItem() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		// Preset numbers of 0 or less mean no preset is linked.
		return (fileData.getPresetNumber() > 0);
	}
	
	public PriceCalculationType getCalculationType() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return PriceCalculationType.valueOfFileData(fileData.getCalculation());
	}
	
	public RoundingMethodType getRoundingMethod() {
		return mRoundingMethodType;
	}
	
	public void setRoundingMethod(RoundingMethodType roundingMethodType) {
		mRoundingMethodType = roundingMethodType;
	}
	
	public RoundingMethodType getDefaultRoundingMethod() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return RoundingMethodType.valueOfFileData(fileData.getRoundingMethod());
	}
	
	/**
	 * This and the next seven accessors pass through the id numbers and names of the four
	 * calculation result fields kept in the file data.
	 */
	int getCalculationResultField1IdNumber() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField1IdNumber();
	}
	
	String getCalculationResultField1Name() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField1Name();
	}
	
	int getCalculationResultField2IdNumber() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField2IdNumber();
	}
	
	String getCalculationResultField2Name() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField2Name();
	}

	int getCalculationResultField3IdNumber() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField3IdNumber();
	}
	
	String getCalculationResultField3Name() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField3Name();
	}
	
	int getCalculationResultField4IdNumber() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField4IdNumber();
	}
	
	String getCalculationResultField4Name() {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		return fileData.getCalculationResultField4Name();
	}

    @Override
    protected void checkValue(String value) throws InputCheckException {
		// Commas become dots before any check, so "12,50" is checked and parsed as "12.50".
		value = value.replace(',', '.');
    	super.checkValue(value);
	
		if (value.length() > 0) {
			FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();

			int pos = value.indexOf('.');
			// A dot at the start or end, as in ".5" or "5.", is rejected before BigDecimal would
			// accept it. Only the first dot is examined here.
			if ((pos == 0) || (pos == value.length() - 1)) {
				String errorMessage = ExceptionMessages.getNotNumericalValueString();
				throw new InputCheckException(errorMessage);
			}
		
			BigDecimal bigDecimal = null;
			try {
				bigDecimal = new BigDecimal(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				String errorMessage = ExceptionMessages.getNotNumericalValueString();
				throw new InputCheckException(errorMessage);
			}
			
			int decimalScale = fileData.getDecimalPlaces();
			// For example, with 2 decimal places allowed, "1.234" has scale 3 and is rejected,
			// while "1.2" has scale 1 and passes.
			if (decimalScale < bigDecimal.scale()) {
				String errorMessage = String.format(ExceptionMessages.getPriceDecimalPlaceString(), decimalScale);
				throw new InputCheckException(errorMessage);
			}
			
			BigDecimal decimalMaxValue = fileData.getInputMaxValue();
			// Each bound is checked only when set; with a max of 100, "100.01" fails and "100"
			// passes, since the comparison is strict.
			if ((decimalMaxValue != null) && (bigDecimal.compareTo(decimalMaxValue) > 0)) {
				String errorMessage = String.format(ExceptionMessages.getGreaterThanMaximumValueString(), decimalMaxValue.toString());
				throw new InputCheckException(errorMessage);
			}
			BigDecimal decimalMinValue = fileData.getInputMinValue();
			if ((decimalMinValue != null) && (bigDecimal.compareTo(decimalMinValue) < 0)) {
				String errorMessage = String.format(ExceptionMessages.getLessThanMinimumValueString(), decimalMinValue.toString());
				throw new InputCheckException(errorMessage);
			}
		}
    }
	
    @Override
    protected void checkCharacter(String value) throws CharacterCheckException {
    	super.checkCharacter(value);

		//'0'～'9'と'.'と'-'のみ可とする
		char[] strChars = value.toCharArray();
		for (char code : strChars) {
			if ("1234567890.-".indexOf(code) < 0) {
				String errorMessage = ExceptionMessages.getCharacterCheckNumericString();
				throw new CharacterCheckException(errorMessage);
			}
		}
    }
	
	@Override
	public void setPresetValue(String value) {
		FormatPriceFieldEntryFileData fileData = (FormatPriceFieldEntryFileData) getFileData();
		// An input field stores the preset as its input default; a fixed field stores it as its
		// fixed default.
		if (fileData.getIsInput()) {
			fileData.setInputDefaultValueForPreset(value);
		} else {
			fileData.setFixDefaultValueForPreset(value);
		}
	}
}
