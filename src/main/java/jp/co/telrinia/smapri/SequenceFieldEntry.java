/*
 * Sequence field entry backed by FormatSequenceFieldEntryFileData. It is a user input item only
 * when the input length is above zero and the input flag is set; otherwise its value comes from
 * the fixed value. Entered text must be a long, and it is range-checked only when a minimum or
 * maximum is configured. A preset number above zero marks the entry as taking preset data, and
 * setPresetValue writes that data into the input or fixed default.
 */
package jp.co.telrinia.smapri;

public class SequenceFieldEntry extends FieldEntry {
	private static final long serialVersionUID = 1507370377861334442L;

	SequenceFieldEntry(FormatSequenceFieldEntryFileData fileData, 
			FormatItemFinder formatFinder, 
			ProjectItemFinder projectFinder)
	{
		super(fileData, formatFinder, projectFinder);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int getFieldPresetNumber() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		return fileData.getPresetNumber();
	}
	
	@Override
	public String getFieldName() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		
		// 可変枠名＞固定値枠名＞コピー枠名の順で優先
		String result = fileData.getInputName();
		// Null names are treated as empty so that a missing name falls through to the next source,
		// e.g. input name null and fixed name "A" gives "A"; if all three names are missing the
		// result is "".
		result = result == null ? "" : result;
		if (result.length() > 0) {
			return result;
		}
		
		result = fileData.getFixedName();
		result = result == null ? "" : result;
		if (result.length() > 0) {
			return result;
		}
		
		result = fileData.getCopyName();
		result = result == null ? "" : result;
		return result;
	}
	
	@Override
	public int getLength() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		return fileData.getInputLength();
	}
	
	@Override
	public CharacterCheckType getCharacterCheckType() {
		// 必ず数字
		return CharacterCheckType.NUMERIC;
	}
	
	@Override
	public LengthCheckType getLengthCheckType() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		// The length check applies only when there is an input frame; a missing or empty setting
		// means input is required, and any other text is parsed by LengthCheckType.
		if (fileData.getInputLength() > 0) {
			String value = fileData.getInputLengthCheck();
			value = value == null ? "" : value;
			if (value.length() <= 0) {
				return LengthCheckType.INPUT_REQUIRED;
			}
			return LengthCheckType.valueOfFileData(value);
		}
		else {
			// 枠がなければチェックなし
			return LengthCheckType.DONT_CARE;
		}
	}
	
	@Override
	public String getDefaultValue() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		String result = fileData.getInputDefaultValue();
		// A missing default becomes "" so callers never receive null here.
		return result == null ? "" : result;
	}
	
	@Override
	public String getValue() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		int len = fileData.getInputLength();
		String fixedValue = fileData.getFixedValue();
		// The input length alone decides whether the base class value is used; the input flag
		// checked in isInputItem plays no part here. Otherwise a non-empty fixed value is
		// returned, and if neither applies the result is null.
		if (len > 0) {
			return super.getValue();
		}
		else if (fixedValue.length() > 0) {
			return fileData.getFixedValue();
		}
		return null;
	}
	
	/**
	 * 保護設定を返す。
	 * @return 保護されている場合は真
	 */
	public boolean isProtection() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		return fileData.getProtection();
	}
	
	@Override
	public boolean isInputItem() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		return (fileData.getInputLength() > 0 && fileData.getIsInput());
	}
	
	@Override
	public boolean isSetPresetDataItem() {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		return fileData.getPresetNumber() > 0;
	}
	
	@Override
	protected void checkValue(String value) throws InputCheckException {
		super.checkValue(value);
		long number = 0;
		try {
			// Parsing as a long means text that is not a number, or that lies beyond long range,
			// is reported as a numeric character error.
			number = Long.parseLong(value);
		} 
		catch (NumberFormatException e) {
			e.printStackTrace();
			String format = ExceptionMessages.getCharacterCheckNumericString();
			throw new InputCheckException(format);
		}
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		long maxValue = fileData.getMaxValue();
		long minValue = fileData.getMinValue();
		// A minimum and maximum both equal to 0 means no limits; any other pair is enforced
		// inclusively. Example: with min 1 and max 999, "1000" fails against the maximum and "0"
		// fails against the minimum. A pair such as min -5 and max 0 is still enforced because min
		// is not 0.
		if (maxValue != 0 || minValue != 0) {
			if (number > maxValue) {
				String format = String.format(
						ExceptionMessages.getGreaterThanMaximumValueString(), 
						Long.toString(maxValue));
				throw new InputCheckException(format);
			}
			if (number < minValue) {
				String format = String.format(
						ExceptionMessages.getLessThanMinimumValueString(), 
						Long.toString(minValue));
				throw new InputCheckException(format);
			}
		}
	}
	
	@Override
	public void setPresetValue(String presetValue) {
		FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
		// The input flag chooses which default the preset overwrites: the input default when the
		// user enters the value, the fixed default otherwise.
		if (fileData.getIsInput()) {
			fileData.setInputDefaultValueForPreset(presetValue);
		} 
		else {
			fileData.setFixDefaultValueForPreset(presetValue);
		}
	}
}
