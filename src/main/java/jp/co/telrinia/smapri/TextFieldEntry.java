/*
 * Answers questions about a text field entry by reading its FormatTextFieldEntryFileData on every
 * call instead of caching values. A positive input length marks a field that takes input: it turns
 * on the character and length checks, makes getValue return the value held by the superclass, and
 * is half of the isInputItem test. With no input length, the fixed value from the file data is
 * used. Preset values go to the input default or the fixed default depending on the input flag,
 * and getReferenceFieldIdNumbers follows copy-field links through the format finder.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字フィールド登録情報クラスです。
 * 
 * 
 */
public class TextFieldEntry extends FieldEntry {

	/** シリアルUID */
	private static final long serialVersionUID = -8288680784589563114L;

	/**
	 * コンストラクタ
	 * 
	 * @param fileData ファイルデータ
	 * @param formatFinderObj 書式アイテム検索インターフェース
	 * @param projectFinderObj プロジェクトアイテム検索インターフェース
	 */
	TextFieldEntry(final FormatTextFieldEntryFileData fileData,
			final FormatItemFinder formatFinderObj,
			final ProjectItemFinder projectFinderObj) {
		super(fileData, formatFinderObj, projectFinderObj);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * フィールド名を返します。
	 * 入力時のフィールド名、固定文字列、コピー元フィールド名の順に優先して参照します。
	 * 
	 * @return 入力時フィールド名または固定文字列または
	 * コピー元フィールド名を、優先順に返します。
	 */
	@Override
	public String getFieldName() {
		// Null names count as empty, so the first non-empty name among input, fixed and copy wins.
		// For example, input "" and fixed "Price" give "Price", and three empty names give ""
		// rather than null.
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		String str = fileData.getInputName();
		if (str == null) {
			str = "";
		}
		if (str.length() > 0) {
			return str;
		}
		str = fileData.getFixedName();
		if (str == null) {
			str = "";
		}
		if (str.length() > 0) {
			return str;
		}
		str = fileData.getCopyName();
		if (str == null) {
			str = "";
		}
		return str;
	}

	/**
	 * 登録番号を返します。
	 * 
	 * @return 登録番号
	 */
	@Override
	public int getFieldPresetNumber() {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		return fileData.getPresetNumber();
	}

	/**
	 * フィールド長を返します。
	 * 
	 * @return フィールド長
	 */
	@Override
	public int getLength() {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		int len = fileData.getInputLength();
		return len;
	}

	/**
	 * 有効文字を返します。
	 * 
	 * @return 有効文字
	 */
	@Override
	public CharacterCheckType getCharacterCheckType() {
		// With an input length of zero or less the field takes no input, so the stored check
		// setting is not read and DONT_CARE is returned. getLengthCheckType follows the same rule.
		CharacterCheckType type = CharacterCheckType.DONT_CARE;
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		int len = fileData.getInputLength();
		if (len > 0) {
			String str = fileData.getInputCharacterCheck();
			type = CharacterCheckType.valueOfFileData(str);
		}
		return type;
	}

	/**
	 * 桁数制約を返します。
	 * 
	 * @return 桁数制約
	 */
	@Override
	public LengthCheckType getLengthCheckType() {
		LengthCheckType type = LengthCheckType.DONT_CARE;
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		int len = fileData.getInputLength();
		if (len > 0) {
			String str = fileData.getInputLengthCheck();
			type = LengthCheckType.valueOfFileData(str);
		}
		return type;
	}

	/**
	 * デフォルト値を返します。
	 * 
	 * @return デフォルト値
	 */
	@Override
	public String getDefaultValue() {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		String str = fileData.getInputDefaultValue();
		if (str == null) {
			str = "";
		}
		return str;
	}

	/**
	 * 値フィールドに設定済みの値を返します。
	 * 
	 * @return 値フィールドに設定済みの値
	 */
	@Override
	public String getValue() {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		// There are three cases. An input field (length above 0) returns the value set through the
		// superclass. A non-input field with a non-empty fixed value returns that fixed value.
		// Otherwise null, not an empty string, is returned.
		int len = fileData.getInputLength();
		String value = fileData.getFixedValue();
		if (len > 0) {
			value = super.getValue();
		} else if (value.length() > 0) {
			value = fileData.getFixedValue();
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * 入力フィールドかどうかを返します。
	 * 
	 * @return 入力フィールドの場合は{@code true}
	 */
	@Override
	public boolean isInputItem() {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		// Both a positive input length and the input flag are required; either one alone gives
		// false.
		return ((fileData.getInputLength() > 0) && fileData.getIsInput());
	}

	/**
	 * プリセットデータを設定するフィールドかどうかを取得します。
	 * 
	 * @return プリセットデータを設定するフィールドの場合に
	 * {@code true}を返します。
	 */
	@Override
	public boolean isSetPresetDataItem() {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		// A preset number of 0 or below means no preset data is set for this field.
		return (fileData.getPresetNumber() > 0);
	}

	@Override
	List<Integer> getReferenceFieldIdNumbers() {
		List<Integer> refFieldIdNumbers = new ArrayList<Integer>();
		FormatItemFinder formatFinderObj = getFormatFinder();
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		// For each copy source, its id is added first, followed by the ids reported by every entry
		// found under that id. The list is therefore depth-first and keeps duplicates: if A copies
		// B and B copies C, the list is [B, C].
		for (FormatCopyFieldFileData childFileData : fileData.getCopyFields()) {
			int copyFieldIdNumber = childFileData.getCopyFieldIdNumber();
			refFieldIdNumbers.add(copyFieldIdNumber);
			for (FieldEntry entry : formatFinderObj.findFieldEntries(copyFieldIdNumber)) {
				refFieldIdNumbers.addAll(entry.getReferenceFieldIdNumbers());
			}
		}
		return refFieldIdNumbers;
	}

	/**
	 * プリセット値を設定します。
	 * 
	 * @param value プリセット値
	 */
	@Override
	public void setPresetValue(final String value) {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		// Only the input flag decides the target here; the input length is not consulted.
		if (fileData.getIsInput()) {
			fileData.setInputDefaultValueForPreset(value);
		} else {
			fileData.setFixDefaultValueForPreset(value);
		}
	}

	/**
	 * 固定値のデフォルト値を設定します。
	 * 
	 * @param value デフォルト値
	 */
	@Override
	public void setFixDefaultValue(final String value) {
		FormatTextFieldEntryFileData fileData
			= (FormatTextFieldEntryFileData) getFileData();
		fileData.setFixDefaultValue(value);
	}

}
