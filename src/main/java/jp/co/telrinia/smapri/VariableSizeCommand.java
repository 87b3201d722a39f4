/*
 * Builds the command list of a variable-size command. Every call wraps each command in the file
 * data in a new Command, then registers substitution strings for the vertical sheet size and the
 * vertical position on all of them. Both numbers come from values set on this object, so
 * setVerticalSheetSize and setVerticalOrigin must be called before getCommands to take effect;
 * both default to 0.
 */
package jp.co.telrinia.smapri;

import java.util.List;
import java.util.Locale;

/**
 * 可変サイズ命令クラスです。
 * 
 * 
 */
public class VariableSizeCommand extends FormatItem {

	/** シリアルUID */
	private static final long serialVersionUID = -5526686772334416441L;

	/**　縦サイズ */
	private int mVerticalSheetSize = 0;

	/** Y原点 */
	private int mVerticalOrigin = 0;

	/**
	 * コンストラクタ
	 * 
	 * @param fileData ファイルデータ
	 * @param formatFinderObj 書式アイテム検索インターフェース
	 * @param projectFinderObj プロジェクトアイテム検索インターフェース
	 */
	VariableSizeCommand(final FormatVariableSizeCommandFileData fileData,
			final FormatItemFinder formatFinderObj,
			final ProjectItemFinder projectFinderObj) {
		super(fileData, formatFinderObj, projectFinderObj);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * SBPL命令群を返します。
	 * 
	 * @return SBPL命令群
	 */
	public Command[] getCommands() {
		FormatItemFinder formatFinderObj = getFormatFinder();
		ProjectItemFinder projectFinderObj = getProjectFinder();
		FormatVariableSizeCommandFileData fileData
			= (FormatVariableSizeCommandFileData) getFileData();
		List<FormatCommandFileData> cmdFileDatas = fileData.getCommands();
		int cmdCount = cmdFileDatas.size();
		Command[] commands = new Command[cmdCount];
		for (int i = 0; i < cmdCount; i++) {
			FormatCommandFileData childFileData = (FormatCommandFileData) cmdFileDatas
					.get(i);
			commands[i] = new Command(childFileData, formatFinderObj,
					projectFinderObj);
		}

		// 置換文字列の設定
		// 可変縦サイズ
		{
			FormatVariableSheetSizeFileData childFileData = fileData.getVariableVerticalSheetSize();
			if (childFileData != null) {
				int size = getVerticalSheetSize();
				SheetSizeUnitType unit = SheetSizeUnitType.valueOfFileData(childFileData.getUnit());
				// The sheet size is held in dots and converted to millimetres using the project
				// resolution per inch. For example, 800 dots at resolution 200 gives 800 × 25.4 /
				// 200 = 101.6, which rounds to 102.
				if (unit == SheetSizeUnitType.MM) {
					// mm単位の場合はドットからmmに変換する（1インチ = 25.4mm）
					size = (int) Math.round((size * 25.4) / projectFinderObj.getResolution());
				}

				String numberFormat;
				int digits = childFileData.getLength();
				// A positive length zero-pads the number to that many digits, so 102 with length 5
				// becomes "00102". A longer number is not cut, and a length of 0 or less prints
				// the plain number.
				if (digits <= 0) {
					numberFormat = "%d";
				} else {
					numberFormat = String.format(Locale.US, "%%0%dd", digits);
				}
				String line = String.format(Locale.US, numberFormat, size);
				String keyString = childFileData.getSubstitutionString();
				if (keyString == null) {
					keyString = "";
				}
				// An empty or null substitution key registers nothing; otherwise the same key and
				// text go to every command.
				if (keyString.length() > 0) {
					for (int i = 0; i < cmdCount; i++) {
						commands[i].putSubstitution(keyString, line);
					}
				}

			}
		}
		// 可変Y基準位置（Y原点）
		{
			FormatVariablePositionFileData childFileData = fileData.getVariableVerticalPosition();
			if (childFileData != null) {
				int position = childFileData.getPosition();
				// The position from the file data is shifted by the current vertical origin, then
				// formatted the same way as the sheet size.
				position += getVerticalOrigin();
				String numberFormat;
				int digits = childFileData.getLength();
				if (digits <= 0) {
					numberFormat = "%d";
				} else {
					numberFormat = String.format(Locale.US, "%%0%dd", digits);
				}
				String line = String.format(Locale.US, numberFormat, position);
				String keyString = childFileData.getSubstitutionString();
				if (keyString == null) {
					keyString = "";
				}
				if (keyString.length() > 0) {
					for (int i = 0; i < cmdCount; i++) {
						commands[i].putSubstitution(keyString, line);
					}
				}

			}
		}

		return commands;
	}

	/**
	 * 縦サイズを取得します。
	 * 
	 * @return　縦サイズ
	 */
	public int getVerticalSheetSize() {
		return mVerticalSheetSize;
	}

	/**
	 * 縦サイズを設定します。
	 * 
	 * @param size 縦サイズ
	 */
	public void setVerticalSheetSize(final int size) {
		mVerticalSheetSize = size;
	}

	/**
	 * Y原点を取得します。
	 * 
	 * @return Y原点
	 */
	public int getVerticalOrigin() {
		return mVerticalOrigin;
	}

	/**
	 * Y原点を設定します。
	 * 
	 * @param nextOrigin Y原点
	 */
	public void setVerticalOrigin(final int nextOrigin) {
		mVerticalOrigin = nextOrigin;
	}

}
