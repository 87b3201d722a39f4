/*
 * Print speed setting. The chosen value, or the file default when none is set, is substituted into
 * a new Command for each command in the file data. setValue accepts only the empty string, the
 * default, or the setting value of a Speed. Those Speed objects are built from the file data on
 * the first call to getSpeeds and cached. clone gives each copy its own list of cloned Speed
 * objects.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * このクラスは、印字速度の設定を保持するクラスです。
 */
public class SpeedSettings extends FormatSettings {
	private static final long				serialVersionUID = 6443877216206029118L;
	
	/**
	 * Cache of Speed objects built by getSpeeds; it stays null until first use, and a clone of an
	 * unbuilt setting also starts with null.
	 */
	private ArrayList<Speed>	mSpeeds = null;
	private String				mValue  = null;
	
	SpeedSettings(FormatSpeedSettingsFileData fileData,
			FormatItemFinder formatFinder, 
			ProjectItemFinder projectFinder) 
	{
		super(fileData, formatFinder, projectFinder);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone only copies the reference, so the list is rebuilt with each Speed cloned;
		// this keeps the copy's cache from being shared with the original.
		SpeedSettings newObject = (SpeedSettings)super.clone();
		if (mSpeeds == null) {
			newObject.mSpeeds = null;
		}
		else {
			newObject.mSpeeds = new ArrayList<Speed>();
			ArrayList<Speed> speeds = mSpeeds;
			for (Speed speed : speeds) {
				Speed s = (Speed)speed.clone();
				newObject.mSpeeds.add(s);
			}
		}
		return newObject;
	}
	
	@Override
	public Command[] getCommands(int index, int sheets) {
		String value = getValue();
		// An explicitly set "" is not null, so it skips the default and yields no commands; the
		// default is used only when nothing has been set.
		value = value == null ? getDefaultValue() : value;
		value = value == null ? "" : value;
		if (value.length() <= 0) {
			return new Command[0];
		}
		FormatSpeedSettingsFileData fileData = (FormatSpeedSettingsFileData)getFileData();
		FormatItemFinder formatFinder   = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		String substitution = 
				fileData.getSubstitutionString();
		List<FormatCommandFileData> fileDataList = fileData.getCommands();
		Command[] commands = new Command[fileDataList.size()];
		for (int i = 0; i < commands.length; ++i) {
			FormatCommandFileData fileDataItem = fileDataList.get(i);
			commands[i] = new Command(fileDataItem, formatFinder, projectFinder);
			commands[i].putSubstitution(substitution, value);
		}
		return commands;
	}
	
	/**
	 * 設定可能な印字速度項目リストを取得します。
	 * @return 印字速度項目リスト
	 */
	public List<Speed> getSpeeds() {
		// Built once and cached; each call returns a new list so callers cannot change the cache,
		// though the Speed objects in it are shared.
		if (mSpeeds == null) {
			mSpeeds = new ArrayList<Speed>();
			FormatItemFinder formatFinder   = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();
			List<FormatSpeedFileData> fileDataList = 
					((FormatSpeedSettingsFileData)getFileData()).getSpeeds();
			for (FormatSpeedFileData fileData : fileDataList) {
				Speed speed = new Speed(fileData, formatFinder, projectFinder);
				mSpeeds.add(speed);
			}
		}
		return new ArrayList<Speed>(mSpeeds);
	}
	
	/**
	 * 既定値を取得します。
	 * @return 既定値
	 */
	public String getDefaultValue() {
		FormatSpeedSettingsFileData fileData = (FormatSpeedSettingsFileData)getFileData();
		return fileData.getDefaultValue();
	}
	
	/**
	 * 設定値を取得します。
	 * @return 設定値
	 */
	public String getValue() {
		return mValue;
	}
	
	/**
	 * 設定値を設定します。
	 * @param value 設定値
	 * @throws InputCheckException
	 * 設定値が不正の場合
	 */
	public void setValue(String value) throws InputCheckException {
		if (value != null) {
			checkValue(value);
		}
		// Null skips the check and clears the setting, so getCommands goes back to the default.
		mValue  = value;
	}
	
	/**
	 * 設定値が設定済みかどうかを取得します。
	 * @return 設定済みである場合にのみ、trueを返します。
	 * 既定値の有無と一致しません。
	 */
	public boolean isValueSet() {
		return getValue() != null;
	}
	
	/**
	 * 設定値の妥当性をチェックします。
	 * 妥当性がない場合は例外をスローします。
	 * @param value 設定値
	 * @throws InputCheckException
	 * 設定値が不正の場合
	 */
	protected void checkValue(String value) throws InputCheckException {
		// 空文字、既定値、または設定可能な印字速度のいずれかであれば妥当
		boolean result = value.equals("") || value.equals(getDefaultValue());
		if (!result) {
			// The speed list is scanned only when the value is neither empty nor the default, and
			// the first match ends the scan; e.g. with speeds "1" and "2" and default "2", the
			// value "3" is rejected.
			Iterator<Speed> iterator = getSpeeds().iterator();
			while (iterator.hasNext()) {
				Speed speed = iterator.next();
				if (value.equals(speed.getSettingValue())) {
					result = true;
					break;
				}
			}
		}
		if (!result) {
			throw new InputCheckException(ExceptionMessages.getInputCheckSpeedInvalidValueString());
		}
	}
}
