/*
 * Label cut setting that turns a cut count into printer commands. The stored value is null until
 * setValue is called, and getCommands then falls back to the file default. For each sheet,
 * getCommands reduces a positive count to "1" (cut) or "0" (no cut). It substitutes that text into
 * a new Command for every command in the file data. setValue rejects only values above the file's
 * maximum.
 */
package jp.co.telrinia.smapri;

import java.util.List;

/**
 * このクラスは、ラベルカットに関する設定を表すクラスです。
 */
public class SheetCutSettings extends FormatSettings {
	private static final long serialVersionUID = 4476544991891623128L;
	
	/**
	 * Null means no value has been chosen, which makes getCommands use the file default.
	 */
	private Integer mValue = null;
	
	SheetCutSettings(FormatSheetCutSettingsFileData fileData,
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
	public Command[] getCommands(int index, int sheets) {
		Integer value = getValue();
		value = value == null ? getDefaultValue() : value;
		if (value == null) {
			return new Command[0];
		}
		// A negative count produces no commands at all.
		if (value < 0) {
			return new Command[0];
		}
		FormatItemFinder formatFinder   = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		
		// ラベルカットタイミングを算出する
		if (index > 0 && value > 0) {
			if (sheets <= 0) {
				value = 0;
			} 
			else if ((index % value) == 0) {
				// n枚毎カット
				value = 1;
			} 
			else if ((index == sheets) && projectFinder.isAutoEjectionCut()) {
				// 自動ラベルカット　最終ラベルをカットする場合
				value = 1;
			} 
			else {
				// その他　カットしない
				value = 0;
			}
		}
		FormatSheetCutSettingsFileData fileData = (FormatSheetCutSettingsFileData)getFileData();
		String substitution = fileData.getSubstitutionString();
		// The same substitution text goes into every command built below.
		String sub = value.toString();
		List<FormatCommandFileData> fileDataList = fileData.getCommands();
		Command[] commands = new Command[fileDataList.size()];
		for (int i = 0; i < commands.length; ++i) {
			FormatCommandFileData fileDataItem = fileDataList.get(i);
			commands[i] = new Command(fileDataItem, formatFinder, projectFinder);
			commands[i].putSubstitution(substitution, sub);
		}
		return commands;
	}

	
	public int getMaxValue() {
		FormatSheetCutSettingsFileData fileData = (FormatSheetCutSettingsFileData)getFileData();
		return fileData.getMaxValue();
	}
	
	public int getDefaultValue() {
		FormatSheetCutSettingsFileData fileData = (FormatSheetCutSettingsFileData)getFileData();
		return fileData.getDefaultValue();
	}
	
	public Integer getValue() {
		return mValue;
	}
	
	public void setValue(Integer value) throws InputCheckException {
		if (value != null) {
			checkValue(value);
		}
		mValue = value;
	}
	
	public boolean isValueSet() {
		return getValue() != null;
	}
	
	protected void checkValue(int value) throws InputCheckException {
		int maxValue = getMaxValue();
		// Only the upper bound is checked: with a maximum of 5, a value of 6 is rejected while 0
		// or a negative value is accepted.
		if (maxValue < value) {
			String format = String.format(
					ExceptionMessages.getInputCheckSheetCutInvalidValueString(),
					maxValue);
			throw new InputCheckException(format);
		}
	}
}
