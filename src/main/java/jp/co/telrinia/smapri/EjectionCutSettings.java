/*
 * Holds an on/off ejection cut setting and emits the format's cut commands only when it is on. The
 * set value takes priority over the file default, and when lines are numbered the cut applies only
 * to the last line.
 */
package jp.co.telrinia.smapri;

import java.util.List;

public class EjectionCutSettings extends FormatSettings{

	private static final long serialVersionUID = 7647977463862527012L;
	
	private Boolean mValue = null;

	EjectionCutSettings(FormatEjectionCutSettingsFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		EjectionCutSettings obj = (EjectionCutSettings) super.clone();

		return obj;
	}

	@Override
	public Command[] getCommands(int lineNo, int maxLineNo) {

		Boolean value = this.getValue();
		if (value == null) {
			value = getDefaultValue();
		}
		if (value == null) {
			value = Boolean.valueOf(false);
		}

		if (lineNo > 0) {

			if (maxLineNo <= 0) {
				value = Boolean.valueOf(false);
			} else if (lineNo != maxLineNo) {
				value = Boolean.valueOf(false);
			}
		}

		if (value.booleanValue()) {

			FormatEjectionCutSettingsFileData fileData = (FormatEjectionCutSettingsFileData) this
					.getFileData();
			FormatItemFinder formatFinder = this.getFormatFinder();
			ProjectItemFinder projectFinder = this.getProjectFinder();

			List<FormatCommandFileData> fileCommands = fileData.getCommands();

			int count = fileCommands.size();
			Command[] commands = new Command[count];

			for (int i = 0; i < count; i++) {

				FormatCommandFileData fileCommand = fileCommands.get(i);
				Command command = new Command(fileCommand, formatFinder,
						projectFinder);
				commands[i] = command;

			}
			return commands;
		}
		return new Command[0];
	}

	public boolean getDefaultValue() {
		FormatEjectionCutSettingsFileData data = (FormatEjectionCutSettingsFileData) this
				.getFileData();
		boolean value = data.getDefaultValue();
		return value;
	}

	public Boolean getValue() {
		return mValue;
	}

	/**
	 * There is no check: any Boolean is stored, and null makes getCommands use the default again.
	 */
	public void setValue(Boolean value) throws InputCheckException {

		this.mValue = value;
	}

	public boolean isValueSet() {
		Boolean value = getValue();
		return (value != null);
	}
}
