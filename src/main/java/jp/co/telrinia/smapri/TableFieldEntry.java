/*
 * Field entry whose value is a registration number into a table; the project finder locates the
 * table, and the matching row supplies a text value or a graphic file. The field counts as
 * editable when it is an input item or has a preset number. Only then does it report a length of
 * 4, a length check read from the file data, and a non-null value. checkValue adds a numeric check
 * and an optional leading-zero check on top of the superclass checks.
 */
package jp.co.telrinia.smapri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * テーブルフィールドエントリデータクラス
 */
public class TableFieldEntry extends FieldEntry
{
	private static final long serialVersionUID = 1961494912674619994L;

	/**
	 * コンストラクタ
	 *
	 * @param table_field_entry_file_data テーブルフィールドエントリ
	 * ファイルデータ
	 * @param format_item_finder フォーマットアイテム検索
	 * @param project_item_finder プロジェクトアイテム検索
	 */
	TableFieldEntry(
		FormatTableFieldEntryFileData table_field_entry_file_data,
		FormatItemFinder format_item_finder,
		ProjectItemFinder project_item_finder)
	{
		super(table_field_entry_file_data,
			format_item_finder, project_item_finder);
	}

	/**
	 * オブジェクトのコピーを生成する。
	 *
	 * @return テーブルフィールドエントリのコピー
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * フィールドプリセット番号を取得する。
	 *
	 * @return フィールドプリセット番号
	 */
	public int getFieldPresetNumber()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();
		return fd.getPresetNumber();
	}

	/**
	 * フィールド名を取得する。
	 * 入力フィールド名が設定されている場合は、入力フィールド名を返し、
	 * そうでない場合は参照フィールド名を返す。
	 *
	 * @return フィールド名
	 */
	public String getFieldName()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();
		String s = fd.getInputName();

		if (s == null){
			s = "";
		}
		// A null input name is treated like an empty one, so both fall back to the reference name.
		if (s.length() <= 0){
			s = fd.getReferenceName();
			if (s == null){
				s = "";
			}
		}
		return s;
	}

	/**
	 * 入力フィールド長を取得する。
	 *
	 * @return 入力フィールド長
	 */
	public int getLength()
	{
		// The same fixed length applies to input items and preset items alike; every other entry
		// reports 0.
		if (isInputItem() || isSetPresetDataItem()){
			return 4;
		}
		return 0;
	}

	/**
	 * 入力可能な文字列の種類を取得する。
	 *
	 * @return 入力可能な文字列の種類
	 */
	public CharacterCheckType getCharacterCheckType()
	{
		// Fixed as numeric because the value is parsed as an integer registration number.
		return CharacterCheckType.NUMERIC;
	}

	/**
	 * 長さの正当性のチェック条件を取得する。
	 *
	 * @return 長さの正当性のチェック条件
	 */
	public LengthCheckType getLengthCheckType()
	{
		if (isInputItem() || isSetPresetDataItem()){
			FormatTableFieldEntryFileData fd
				= (FormatTableFieldEntryFileData)getFileData();

			// The check type comes from the file data's text through LengthCheckType.
			return LengthCheckType.valueOfFileData(fd.getInputLengthCheck());
		}
		return LengthCheckType.DONT_CARE;
	}

	/**
	 * デフォルト値を取得する。
	 * 設定されていない場合は、空文字列を返す。
	 *
	 * @return デフォルト値
	 */
	public String getDefaultValue()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();

		String value = fd.getInputDefaultValue();
		if (value == null){
			value = "";
		}
		return value;
	}

	/**
	 * 値を取得する。
	 * 入力フィールドまたはプリセットフィールドに対応していない場合は、
	 * null を返す。
	 *
	 * @return 値
	 */
	public String getValue()
	{
		// Entries that are neither input nor preset items have no value of their own.
		if (!isInputItem() && !isSetPresetDataItem()){
			return null;
		}

		return super.getValue();
	}

	/**
	 * テーブルIDを取得する。
	 *
	 * @return テーブルID
	 */
	public int getTableIdNumber()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();

		return fd.getTableIdNumber();
	}

	/**
	 * テーブルIDに対応するテーブルを取得する。
	 *
	 * @return テーブル
	 *
	 * @exception FileNotFoundException
	 * テーブルファイルが存在しないとき
	 * @exception IOException テーブルファイルの読み込みに失敗したとき
	 * @exception InvalidXMLDocumentException
	 * テーブルファイルが書式を満たしていないとき
	 */
	public Table getTable()
		throws FileNotFoundException, IOException,
			InvalidXMLDocumentException
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();
		int table_id = fd.getTableIdNumber();

		// The table is looked up by id through the project finder, so it is read on demand rather
		// than held here.
		return getProjectFinder().findTable(table_id);
	}

	/**
	 * テーブルにおいて登録番号に対応する文字列値を取得する。
	 * テーブルまたは対象とする行が見つからない場合は、null を返す。
	 *
	 * @param registration_number 登録番号
	 * @return 文字列値
	 *
	 * @exception IOException テーブルファイルの読み込みに失敗したとき
	 * @exception InvalidXMLDocumentException
	 * テーブルファイルが書式を満たしていないとき
	 */
	public String getTableTextValue(String registration_number)
		throws IOException, InvalidXMLDocumentException
	{
		TableRow row = getTableRow(registration_number);
		if (row == null){
			return null;
		}

		return row.getStringValue();
	}

	/**
	 * テーブルにおいて登録番号に対応するグラフィックファイル名を取得する。
	 * テーブルまたは対象とする行が見つからない場合は、null を返す。
	 *
	 * @param registration_number 登録番号
	 * @return ファイル名
	 *
	 * @exception IOException テーブルファイルの読み込みに失敗したとき
	 * @exception InvalidXMLDocumentException
	 * テーブルファイルが書式を満たしていないとき
	 */
	public String getTableGraphicFileName(String registration_number)
		throws IOException, InvalidXMLDocumentException
	{
		TableRow row = getTableRow(registration_number);
		if (row == null){
			return null;
		}

		return row.getGraphicFileName();
	}

	/**
	 * 入力表示モードを取得する。
	 *
	 * @return 入力表示モード
	 */
	public DisplayModeType getInputDisplayMode()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();

		String s = fd.getInputDisplayMode();
		return DisplayModeType.valueOfFileData(s);
	}

	/**
	 * 入力フィールドIDを取得する。
	 *
	 * @return 入力フィールドID
	 */
	int getInputIdNumber()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();
		return fd.getInputIdNumber();
	}

	/**
	 * 入力フィールド名を取得する。
	 *
	 * @return 入力フィールド名
	 */
	String getInputFieldName()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();

		String s = fd.getInputFieldName();
		return s;
	}

	/**
	 * フィールドの入力値が正当な値か確認し、
	 * もしも正当でなければ入力可能な範囲をメッセージとする例外をスローする。
	 *
	 * @param value 値
	 * @exception InputCheckException 正当でない場合
	 */
	protected void checkValue(String value)
		throws InputCheckException
	{
		super.checkValue(value);

		// An empty value skips these checks and faces only the superclass checks. When zero
		// padding is not allowed, the parsed number must print back to the same text: "007" parses
		// to 7, "7" differs from "007", so it is rejected, while "7" passes. Text that is not an
		// int, including values outside the int range, is reported as non-numeric.
		if (value.length() > 0){
			try{
				boolean enable_zero_padding = getProjectFinder()
					.isAllowZeroPaddingTableRegistrationNo();

				int int_value = Integer.parseInt(value);

				if (!enable_zero_padding){
					if (!value.equals(Integer.toString(int_value))){
						String message
						= ExceptionMessages.getFieldValueTableRegistrationNumberStartsWithZeroString();

						throw new InputCheckException(message);
					}
				}
			}
			catch (NumberFormatException ex){
				ex.printStackTrace();

				String message
					= ExceptionMessages.getCharacterCheckNumericString();
				throw new InputCheckException(message);
			}
		}
	}

	/**
	 * 入力アイテムかを調べる。
	 *
	 * @return 入力アイテムならば true、そうでない場合は false
	 */
	public boolean isInputItem()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();

		String s = fd.getInputName();
		if (s == null){
			s = "";
		}
		int id_number = fd.getInputIdNumber();

		// Requires the input flag together with either a non-empty input name or a positive input
		// id.
		if ((s.length() > 0 || id_number > 0) && fd.getIsInput()){
			return true;
		}
		return false;
	}

	/**
	 * プリセットデータ設定アイテムかを調べる。
	 *
	 * @return プリセットデータ設定アイテムならば true、そうでない場合は false
	 */
	public boolean isSetPresetDataItem()
	{
		FormatTableFieldEntryFileData fd
			= (FormatTableFieldEntryFileData)getFileData();

		int preset_number = fd.getPresetNumber();

		// A preset number of zero or below means no preset.
		if (preset_number > 0){
			return true;
		}
		return false;
	}

	/**
	 * Null, empty and non-integer numbers give null without touching the table, because the table
	 * is fetched only after parsing succeeds. Errors while reading the table still propagate to
	 * the caller.
	 */
	private TableRow getTableRow(String registration_number)
		throws IOException, InvalidXMLDocumentException
	{
		if (registration_number == null){
			return null;
		}
		if (registration_number.length() <= 0){
			return null;
		}

		try{
			int int_value = Integer.parseInt(registration_number);

			Table table = getTable();
			if (table == null){
				return null;
			}

			return table.getRow(int_value);
		}
		catch (NumberFormatException ex){
			return null;
		}
	}

	/**
	 * プリセット値を設定する。
	 *
	 * @param value 値
	 */
	public void setPresetValue(String value)
	{
		FormatTableFieldEntryFileData fd
		= (FormatTableFieldEntryFileData)getFileData();

		// Only input items store a preset value; other entries ignore the call.
		if (isInputItem()){
			fd.setInputValueForPreset(value);
		}
	}
}
