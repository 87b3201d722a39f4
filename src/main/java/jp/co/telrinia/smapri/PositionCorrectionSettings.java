/*
 * Holds an optional horizontal and vertical position correction and turns them into printer
 * commands. Each setter range-checks its value against limits read from the format's file data
 * before storing it. getCommands reads the two values, renders each as a signed string, and puts
 * it into every Command built from the file data's command list under that axis's substitution
 * keyword. A null value means unset, and isValueSet tells whether getCommands will produce any
 * commands at all.
 */
package jp.co.telrinia.smapri;

import java.util.List;

public class PositionCorrectionSettings extends FormatSettings {
	
	private static final long serialVersionUID = -1435794648462384594L;
	
	/**
	 * Null means no correction was entered for this axis. Only the setters change it, and only
	 * after the range check passes.
	 */
	private Integer mHorizontalValue = null;
	private Integer mVerticalValue = null;

	PositionCorrectionSettings(FormatPositionCorrectionSettingsFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public Command[] getCommands(int page, int pageCount) {
		Integer hValue = getHorizontalValue();
		Integer vValue = getVerticalValue();
		
		// With neither axis set, no commands are produced at all, which matches isValueSet
		// returning false.
		if (hValue == null && vValue == null) {
			return new Command[0];
		}
		
		// 保存値が欠損値の場合は"＋０"になる
		if (hValue == null) {
			hValue = 0;
		}
		if (vValue == null) {
			vValue = 0;
		}
		
		// Integer.toString already puts "-" in front of negatives, so only zero and positives get
		// "+". For example, 5 becomes "+5", 0 becomes "+0" and -3 stays "-3".
		String hValueStr = Integer.toString(hValue);
		if (!hValueStr.startsWith("-")) {
			hValueStr = "+" + hValueStr;
		}
		String vValueStr = Integer.toString(vValue);
		if (!vValueStr.startsWith("-")) {
			vValueStr = "+" + vValueStr;
		}
		
		// コマンドの生成
		
		FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData) getFileData();
		FormatPositionCorrectionFileData h = fileData.getHorizontalPositionCorrection();
		FormatPositionCorrectionFileData v = fileData.getVerticalPositionCorrection();
		FormatItemFinder formatFinder = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		
		String hKeyword = h.getSubstitutionString();
		String vKeyword = v.getSubstitutionString();
		
		List<FormatCommandFileData> fileDataList = fileData.getCommands();
		int n = fileDataList.size();
		Command[] commands = new Command[n];
		
		// One Command is built per entry, in file order. Both axes' substitutions are registered
		// on every command, whether or not its text uses them.
		for (int i = 0; i < n; i++) {
			FormatCommandFileData commandFileData = fileDataList.get(i);
			commands[i] = new Command(commandFileData, formatFinder, projectFinder);
			commands[i].putSubstitution(hKeyword, hValueStr);
			commands[i].putSubstitution(vKeyword, vValueStr);
		}
		
		return commands;
	}

	public int getHorizontalMinValue() {
		FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData) getFileData();
		FormatPositionCorrectionFileData h = fileData.getHorizontalPositionCorrection();
		return h.getMinValue();
	}
	
	public int getHorizontalMaxValue() {
		FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData) getFileData();
		FormatPositionCorrectionFileData h = fileData.getHorizontalPositionCorrection();
		return h.getMaxValue();
	}

	public int getVerticalMinValue() {
		FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData) getFileData();
		FormatPositionCorrectionFileData v = fileData.getVerticalPositionCorrection();
		return v.getMinValue();
	}
	
	public int getVerticalMaxValue() {
		FormatPositionCorrectionSettingsFileData fileData = (FormatPositionCorrectionSettingsFileData) getFileData();
		FormatPositionCorrectionFileData v = fileData.getVerticalPositionCorrection();
		return v.getMaxValue();
	}
	
	public Integer getHorizontalValue() {
		return mHorizontalValue;
	}
	
	public Integer getVerticalValue() {
		return mVerticalValue;
	}
	
	/**
	 * The range check runs before the assignment, so when InputCheckException is thrown the
	 * previous value is kept.
	 */
	public void setHorizontalValue(Integer value) throws InputCheckException {
		checkHorizontalValue(value);
		mHorizontalValue = value;
	}

	public void setVerticalValue(Integer value) throws InputCheckException {
		checkVerticalValue(value);
		mVerticalValue = value;
	}
	
	public boolean isValueSet() {
		return getHorizontalValue() != null || getVerticalValue() != null; 
	}
	
	/**
	 * Bounds are inclusive: with min -10 and max 10, both -10 and 10 pass and 11 throws, with the
	 * message formatted from min and max. Null skips the check so that a value can be cleared.
	 */
	protected void checkHorizontalValue(Integer value) throws InputCheckException {
		if (value == null) {
			return;
		}
		int min = getHorizontalMinValue();
		int max = getHorizontalMaxValue();
		if (value < min || max < value) {
			String msg = String.format(ExceptionMessages.getInputCheckHorizontalPositionCorrectionInvalidValueString(),
					min, max);
			throw new InputCheckException(msg);
		}
	}
	
	protected void checkVerticalValue(Integer value) throws InputCheckException {
		if (value == null) {
			return;
		}
		int min = getVerticalMinValue();
		int max = getVerticalMaxValue();
		if (value < min || max < value) {
			String msg = String.format(ExceptionMessages.getInputCheckVerticalPositionCorrectionInvalidValueString(),
					min, max);
			throw new InputCheckException(msg);
		}
	}
}
