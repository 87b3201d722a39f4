/*
 * Holds the value of one format field entry and checks it against the entry's input rules before
 * accepting it. The base versions of the property getters return empty strings, zero or DONT_CARE,
 * and subclasses can override them. setValue runs checkValue, which calls checkLength and then
 * checkCharacter. It then tries to build a FieldValue for this entry's id through the format and
 * project finders, and puts the old value back if that fails. getPrintValue goes the same
 * FieldValue route to produce the printed text, so both depend on the finders this item was built
 * with.
 */
package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * フィールドエントリーのモデル
 *
 */
public abstract class FieldEntry extends FormatItem {

	/**
	 * シリアル バージョン UID
	 */
	private static final long serialVersionUID = 9083606045412425695L;

	/**
	 * フィールドエントリーのモデルを作成します。
	 * 
	 * @param data
	 *            フィールドエントリーのデータ
	 * @param formatFinder
	 *            フォーマット アイテム検索オブジェクト
	 * @param itemFinder
	 *            プロジェクト アイテム検索オブジェクト
	 */
	FieldEntry(FormatFieldEntryFileData data, FormatItemFinder formatFinder, ProjectItemFinder itemFinder) {
		super(data, formatFinder, itemFinder);
		// A null value means no value has been set; isValueSet and the null path of setValue rely
		// on this.
		this.mValue = null;
	}

	protected String mValue;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * フィールド項目 ID 番号を取得します。
	 * 
	 * @return フィールド項目 ID 番号
	 */
	public int getFieldIdNumber() {
		// The cast holds only while getFileData returns the FormatFieldEntryFileData that was
		// handed to the constructor.
		FormatFieldEntryFileData data = (FormatFieldEntryFileData) getFileData();
		return data.getIdNumber();
	}

	/**
	 * フィールド名称を取得します。
	 * 
	 * @return フィールド名称
	 */
	public String getFieldName() {
		return "";
	}

	/**
	 * フィールド準備ナンバーを取得します。
	 * 
	 * @return フィールド準備ナンバー
	 */
	public int getFieldPresetNumber() {
		return 0;
	}

	/**
	 * フィールド長を取得します。
	 * 
	 * @return フィールド長
	 */
	public int getLength() {
		// With the base length of 0, the overflow test in checkLength rejects any value that
		// encodes to one or more bytes, unless a subclass overrides this.
		return 0;
	}

	/**
	 * 文字チェック種類を取得します。
	 * 
	 * @return 文字チェック種類
	 */
	public CharacterCheckType getCharacterCheckType() {
		return CharacterCheckType.DONT_CARE;
	}

	/**
	 * フィールド長チェック種類
	 * 
	 * @return フィールド長チェック種類
	 */
	public LengthCheckType getLengthCheckType() {
		return LengthCheckType.DONT_CARE;
	}

	/**
	 * 初期値を取得します。
	 * 
	 * @return 初期値
	 * @throws FieldValueException
	 *             初期値の取得に失敗した場合
	 */
	public String getDefaultValue() throws FieldValueException {
		return "";
	}

	/**
	 * 先頭文字列を取得します。
	 * 
	 * @return 先頭文字列
	 * @throws FieldValueException
	 *             先頭文字列の取得に失敗した場合
	 */
	public String getPrefix() throws FieldValueException {
		return "";
	}

	/**
	 * 末尾文字列を取得します。
	 * 
	 * @return 末尾文字列
	 * @throws FieldValueException
	 *             末尾文字列の取得に失敗した場合
	 */
	public String getSuffix() throws FieldValueException {
		return "";
	}

	/**
	 * テキスト入力が可能な文字を判定します。
	 * 
	 * @param ch
	 *            テストを行う文字
	 * @exception CharacterCheckException
	 *                文字チェック種類に合わない文字の場合
	 */
	public void testCharacter(char ch) throws CharacterCheckException {
		// Wraps the single character as a one-character string so the same per-character rules as
		// checkCharacter apply; no length check is made.
		char[] chars = new char[1];
		chars[0] = ch;
		this.checkCharacter(new String(chars));
	}

	/**
	 * 値を取得します。
	 * 
	 * @return 値
	 */
	public String getValue() {
		return this.mValue;
	}

	/**
	 * 値を設定します。
	 * 
	 * @param value
	 *            値
	 * @exception InputCheckException
	 *                文字チェックまたはフィールド長チェックのエラー
	 * @exception FieldValueException
	 *                フィールド値の生成に失敗した場合
	 */
	public void setValue(String value) throws InputCheckException, FieldValueException {
		// Null clears the value without any length, character or trial-build check; only non-null
		// input is validated.
		if (value != null) {
			this.checkValue(value);
		}

		/*
		 * 値を設定し，フィールド値が生成できることを確認する． エラーが発生した場合は元の値に戻す．
		 */
		String oldValue = this.mValue;
		// The new value is stored before the trial build so the FieldValue is built while this
		// entry holds it; any caught failure puts oldValue back, so a value that cannot produce a
		// field value string is not kept.
		this.mValue = value;
		if (value != null) {
			try {
				int fieldIdNumber = this.getFieldIdNumber();
				FormatItemFinder formatFinder = this.getFormatFinder();
				ProjectItemFinder itemFinder = this.getProjectFinder();
				FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, itemFinder, null);
				fieldValue.getFieldValueString();
			} catch (FieldValueException e) {
				e.printStackTrace();
				// エラーなのでもとの値に戻す．
				this.mValue = oldValue;
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				// エラーなのでもとの値に戻す．
				this.mValue = oldValue;
				// Exceptions other than FieldValueException are wrapped and keep their message, so
				// callers see only the declared exception types.
				throw new FieldValueException(e.getMessage(), e);
			}
		}
	}

	/**
	 * セットプリセットデータによって，プリセットされた値を設定します．
	 * 
	 * @param value
	 *            プリセットされる値
	 */
	public void setPresetValue(String value) {
		// Stores the value with no length, character or trial-build check, unlike setValue.
		this.mValue = value;
	}

	/**
	 * 値が設定されているかを取得します。
	 * 
	 * @return 値が設定されている場合，true。そうでない場合，false
	 */
	public boolean isValueSet() {
		// Goes through getValue, so a subclass that overrides getValue changes what counts as set.
		return this.getValue() != null;
	}

	/**
	 * 印字値を取得します。
	 * 
	 * @return 印字値
	 * @throws FieldValueException
	 *             印字値の取得に失敗した場合
	 */
	public String getPrintValue() throws FieldValueException {
		int fieldIdNumber = this.getFieldIdNumber();
		FormatItemFinder formatFinder = this.getFormatFinder();
		ProjectItemFinder itemFinder = this.getProjectFinder();
		// A new FieldValue is built on every call from the field id and the finders; nothing is
		// cached here.
		FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, itemFinder, null);
		return fieldValue.getPrintValueString();
	}

	/**
	 * セットプリセットデータが無効とされるフォーマット項目か否かを取得します。
	 * 
	 * @return セットプリセットデータが無効とされるフォーマット項目の場合，true。そうでない場合，false
	 */
	public boolean isSetPresetDataItem() {
		return false;
	}

	/**
	 * 入力項目であるかを取得します。
	 * 
	 * @return 入力項目であればtrue。そうでなければ，false。
	 */
	public boolean isInputItem() {
		return false;
	}

	/**
	 * 入力表示項目であるかを取得します。
	 * 
	 * @return 入力項目である場合に，true。
	 *         そうでなければ、false。
	 */
	boolean isInputDisplayItem() {
		return this.isInputItem();
	}

	/**
	 * 初期値を設定します
	 * 
	 * @param defaultValue
	 *            　初期値
	 */
	public void setFixDefaultValue(String defaultValue) {

	}

	/**
	 * 値をチェックします。
	 * 
	 * @param value
	 *            チェックする値
	 * @throws InputCheckException
	 *             フィールド長チェックまたは文字チェックのエラー
	 */
	protected void checkValue(String value) throws InputCheckException {
		// Length is checked before characters, so a value that fails both reports the length
		// error.
		this.checkLength(value);
		this.checkCharacter(value);
	}

	/**
	 * 文字をチェックします。
	 * 
	 * @param value
	 *            チェックする値
	 * @exception CharacterCheckException
	 *                文字チェック種類(数値，英字+記号，カナ，英数字+記号，カナ+数値，カナ+英字+記号)に合わない文字が含まれる場合
	 */
	protected void checkCharacter(String value) throws CharacterCheckException {
		Charset charset = this.getFormatFinder().getCharset();
		// When the value contains a yen sign and the charset cannot encode and decode it back to
		// the same character, every yen sign is replaced by a backslash, so it is then judged as
		// the backslash symbol in the symbolic sets.
		if (charset != null && value.contains("¥")) {
			ByteBuffer bb = charset.encode("¥");
			((Buffer) bb).position(0);
			CharBuffer cb = charset.decode(bb);
			((Buffer) cb).position(0);

			if (!"¥".equals(cb.toString())) {
				value = value.replace('¥', '\\');
			}
		}

		CharacterCheckType type = this.getCharacterCheckType();

		char[] chars = value.toCharArray();
		// Each character is tested against the allowed set for the check type, and the first one
		// outside it throws. An empty value passes, and DONT_CARE or any other type accepts
		// everything.
		for (char ch : chars) {
			switch (type) {
			case KANA:
				if ("ｱｲｳｴｵｧｨｩｪｫｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄｯﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔｬﾕｭﾖｮﾗﾘﾙﾚﾛﾜｦﾝﾟﾞｰ".indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckKanaString();
					throw new CharacterCheckException(message);
				}
				break;
			case ALPHA_SYMBOLIC:
				// The symbol set is printable ASCII punctuation plus space but has no underscore
				// or backquote, so 'A_B' fails here.
				if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(ch) < 0
						&& " !\"#$%&'()*+,-./:;<=>?@[\\]^{|}~".indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckAlphaSymbolicString();
					throw new CharacterCheckException(message);
				}
				break;
			case NUMERIC:
				// Only the ten digits pass, with no sign, decimal point or space, so '-1' or '1.5'
				// is rejected.
				if ("1234567890".indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckNumericString();
					throw new CharacterCheckException(message);
				}
				break;

			case KANA_NUMERIC:
				if ("ｱｲｳｴｵｧｨｩｪｫｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄｯﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔｬﾕｭﾖｮﾗﾘﾙﾚﾛﾜｦﾝﾟﾞｰ".indexOf(ch) < 0
						&& "1234567890".indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckKanaNumericString();
					throw new CharacterCheckException(message);
				}
				break;
			case KANA_ALPHA_SYMBOLIC:
				if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(ch) < 0
						&& " !\"#$%&'()*+,-./:;<=>?@[\\]^{|}~".indexOf(ch) < 0
						&& "ｱｲｳｴｵｧｨｩｪｫｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄｯﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔｬﾕｭﾖｮﾗﾘﾙﾚﾛﾜｦﾝﾟﾞｰ".indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckKanaAlphaSymbolicString();
					throw new CharacterCheckException(message);
				}
				break;
			case ALPHA_NUMERIC_SYMBOLIC:
				if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(ch) < 0
						&& "1234567890".indexOf(ch) < 0 && " !\"#$%&'()*+,-./:;<=>?@[\\]^{|}~".indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckAlphaNumericSymbolicString();
					throw new CharacterCheckException(message);
				}
				break;
			default:
			}
		}
	}

	/**
	 * フィールド長をチェックします。
	 * 
	 * @param value
	 *            チェックする値
	 * @exception LengthCheckException
	 *                フィールド長チェックエラー(桁オーバー，必ず入力，0禁止，補完)
	 */
	protected void checkLength(String value) throws LengthCheckException {

		byte[] bytes;
		try {
			// Lengths in bytes come from getBytes, so characters that encode to several bytes use
			// up more of the field length than their count.
			bytes = getBytes(value);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new LengthCheckException(e.getMessage(), e);
		}

		int length = this.getLength();
		LengthCheckType type = this.getLengthCheckType();
		switch (type) {
		// The byte length must equal the field length exactly: with length 5, an 'ABC' that
		// encodes to 3 bytes fails here.
		case COMPLETION:
			if (length != bytes.length) {
				String template = ExceptionMessages.getLengthCheckCompletionString();
				String message = String.format(template, length);
				throw new LengthCheckException(message);
			}
			break;
		case INPUT_REQUIRED:
			// INPUT_REQUIRED and NO_ZERO_INPUT count characters, not bytes; here only the empty
			// string fails.
			if (value.length() <= 0) {
				String message = ExceptionMessages.getLengthCheckInputRequiredString();
				throw new LengthCheckException(message);
			}
			break;
		case NO_ZERO_INPUT:
			if (value.length() <= 0) {
				String message = ExceptionMessages.getLengthCheckNoZeroInputString();
				throw new LengthCheckException(message);
			}
			// A value made only of '0' characters is rejected, e.g. '000' fails while '010'
			// passes.
			boolean allZero = true;
			for (char ch : value.toCharArray()) {
				if (ch != '0') {
					allZero = false;
					break;
				}
			}
			if (allZero) {
				String message = ExceptionMessages.getLengthCheckNoZeroInputString();
				throw new LengthCheckException(message);
			}
			break;
		case DONT_CARE:
		default:
			// 特になにかする必要はなし．
		}
		// The overflow test runs after every check type, e.g. a field length of 4 with a 5-byte
		// value throws.
		if (length < bytes.length) {
			String template = ExceptionMessages.getLengthCheckOverflowString();
			String message = String.format(template, length);
			throw new LengthCheckException(message);
		}
	}

	List<Integer> getReferenceFieldIdNumbers() {
		// Returns a new empty list on each call; the base entry refers to no other fields.
		return new ArrayList<Integer>();
	}
}
