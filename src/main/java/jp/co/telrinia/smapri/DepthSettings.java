/*
 * Holds a depth setting for a print format: a string value that the user sets, checked against the
 * format's default and its list of depth choices, and turned into printer commands. Depth objects
 * are built from the file data on the first getDepths call and cached in mDepths, and clone copies
 * that cache deeply. getCommands takes the value that is set, falls back to the file's default,
 * and pairs it with the substitution string on every command the file data lists. An empty value
 * yields no commands.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

public class DepthSettings extends FormatSettings{

private static final long serialVersionUID = 3471032571930374987L;

	/**
	 * Null until getDepths first builds it; clone keeps that unbuilt state in the copy.
	 */
	private ArrayList<Depth> mDepths = null;

	/**
	 * Null means nothing has been set, so getCommands falls back to the default and isValueSet
	 * reports false.
	 */
	private String mValue = null;

	DepthSettings(FormatDepthSettingsFileData data, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(data, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		DepthSettings obj = (DepthSettings) super.clone();

		if (mDepths == null) {
			obj.mDepths = null;
		} else {
			obj.mDepths = new ArrayList<Depth>();
			for (Depth depth : mDepths) {
				Depth copyObj = (Depth) depth.clone();
				obj.mDepths.add(copyObj);
			}
		}
		return obj;
	}

	@Override
	public Command[] getCommands(int lineNo, int maxLineNo) {

		// The value is chosen in order: the set value, then the file default, then the empty
		// string; an empty result means no depth commands at all.
		String value = this.getValue();
		if (value == null) {
			value = this.getDefaultValue();
		}
		if (value == null) {
			value = "";
		}

		if (value.length() <= 0) {
			return new Command[0];
		}

		FormatDepthSettingsFileData fileData = (FormatDepthSettingsFileData) this.getFileData();
		FormatItemFinder formatFinder = this.getFormatFinder();
		ProjectItemFinder projectFinder = this.getProjectFinder();

		String substitution = fileData.getSubstitutionString();
		List<FormatCommandFileData> fileCommands = fileData.getCommands();

		int count = fileCommands.size();
		Command[] commands = new Command[count];

		// Every command gets the same substitution pair, e.g. substitution token "%d" with value
		// "3" is registered on each command built here.
		for (int i = 0; i < count; i++) {

			FormatCommandFileData fileCommand = fileCommands.get(i);
			Command command = new Command(fileCommand, formatFinder, projectFinder);
			commands[i] = command;

			command.putSubstitution(substitution, value);
		}
		return commands;
	}

	public List<Depth> getDepths() {
		if (mDepths == null) {

			mDepths = new ArrayList<Depth>();
			FormatItemFinder finder = this.getFormatFinder();
			ProjectItemFinder projectFinder = this.getProjectFinder();

			FormatDepthSettingsFileData data = (FormatDepthSettingsFileData) this.getFileData();
			List<FormatDepthFileData> depthDatas = data.getDepths();
			for (FormatDepthFileData fileData : depthDatas) {
				Depth depth = new Depth(fileData, finder, projectFinder);
				mDepths.add(depth);
			}
		}
		// A new list is returned, so callers can't change the cache's membership, though the Depth
		// objects in it are shared.
		return new ArrayList<Depth>(mDepths);
	}

	public String getDefaultValue() {
		FormatDepthSettingsFileData data = (FormatDepthSettingsFileData) this.getFileData();
		String value = data.getDefaultValue();
		return value;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) throws InputCheckException {

		// Null skips the check and clears the value, which makes getCommands use the default
		// again.
		if (value != null) {
			this.checkValue(value);
		}
		this.mValue = value;
	}

	public boolean isValueSet() {
		String value = getValue();
		return (value != null);
	}

	protected void checkValue(String value) throws InputCheckException {

		boolean isAccept = false;

		// The do/while(false) is a block that break can leave early; the empty string, the
		// default, or any depth's setting value is accepted, and the inner break leaves the for
		// loop, which ends the block since it is the last statement.
		do {
			if (value.equals("")) {
				isAccept = true;
				break;
			}
			if (value.equals(this.getDefaultValue())) {
				isAccept = true;
				break;
			}
			List<Depth> depths = this.getDepths();
			for (Depth depth : depths) {
				String settingValue = depth.getSettingValue();
				if (value.equals(settingValue)) {
					isAccept = true;
					break;
				}
			}
		} while (false);

		if (!isAccept) {
			String message = ExceptionMessages.getInputCheckDepthInvalidValueString();
			throw new InputCheckException(message);
		}
	}
}
