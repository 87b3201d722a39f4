/*
 * Quantity field entry backed by FormatQuantityFieldEntryFileData. It is an input item only when
 * the file data gives an input length above zero, and otherwise falls back to a fixed value. Input
 * is always numeric and required. Entered text must parse as an int no smaller than 1. Name,
 * length, default and returning screen are read from the file data on every call rather than
 * cached.
 */
package jp.co.telrinia.smapri;

public class QuantityFieldEntry extends FieldEntry {
	private static final long serialVersionUID = -5633975699551391199L;

	QuantityFieldEntry(FormatQuantityFieldEntryFileData fileData, 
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
	public String getFieldName() {
		FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
		return fileData.getInputName();
	}
	
	@Override
	public int getLength() {
		FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
		return fileData.getInputLength();
	}
	
	@Override
	public CharacterCheckType getCharacterCheckType() {
		// 必ず数字
		return CharacterCheckType.NUMERIC;
	}
	
	@Override
	public LengthCheckType getLengthCheckType() {
		// 必ず入力が必要
		return LengthCheckType.INPUT_REQUIRED;
	}
	
	@Override
	public String getDefaultValue() {
		FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
		// The file data stores the default as an int, so it is rendered as text, e.g. 5 becomes
		// "5".
		return Integer.toString(fileData.getInputDefaultValue());
	}
	
	@Override
	public String getValue() {
		FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
		int len   = fileData.getInputLength();
		int value = fileData.getFixedValue();
		// The input length chooses the source: with a length above 0 the entered value from the
		// base class is used; otherwise a positive fixed value is returned as text, e.g. 3 gives
		// "3", and a fixed value of 0 or below gives null.
		if (len > 0) {
			return super.getValue();
		} 
		else if (value > 0) {
			return Integer.toString(value);
		}
		return null;
	}
	
	/**
	 * 返り先画面の設定値を取得する。
	 * @return 指定された返り先画面
	 */
	public ReturningScreenType getReturningScreen() {
		FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
		return ReturningScreenType.valueOfFileData(fileData.getReturningScreen());
	}
	
	@Override
	public boolean isInputItem() {
		FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
		return (fileData.getInputLength() > 0);
	}
	
	@Override
	protected void checkValue(String value) throws InputCheckException {
		// The base class check runs first. Text that is not an integer, or that lies outside int
		// range, is then reported as a numeric character error.
		super.checkValue(value);
		int number = 0;
		try {
			number = Integer.parseInt(value);
		} 
		catch (NumberFormatException e) {
			e.printStackTrace();
			String format = ExceptionMessages.getCharacterCheckNumericString();
			throw new InputCheckException(format);
		}
		if (number > Integer.MAX_VALUE) {
			String format = String.format(
					ExceptionMessages.getGreaterThanMaximumValueString(), 
					Integer.toString(Integer.MAX_VALUE));
			throw new InputCheckException(format);
		}
		// Example: "0" parses to 0 and is rejected with a minimum of 1, while "1" passes.
		if (number < 1) {
			String format = String.format(
					ExceptionMessages.getLessThanMinimumValueString(),
					Integer.toString(1));
			throw new InputCheckException(format);
		}
	}
	
}
