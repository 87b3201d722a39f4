/*
 * Produces a field value whose print command is the byte count of its print value, written as
 * decimal ASCII digits, instead of the value itself.
 */
package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;

class FieldLength extends FieldValue {

	/**
	 * シリアル バージョン UID
	 */
	private static final long serialVersionUID = -1173561179089201543L;

	/**
	 * フィールド長のモデルを作成します。
	 * 
	 * @param fileData
	 *            フィールド長ファイルデータ
	 * @param formatFinder
	 *            フォーマット アイテム検索オブジェクト
	 * @param itemFinder
	 *            プロジェクト アイテム検索オブジェクト
	 */
	FieldLength(FormatFieldLengthFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder itemFinder) {
		super(fileData, formatFinder, itemFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public byte[] getPrintCommand(int charset) throws FieldValueException {
		// The charset argument is unused; e.g. a 12-byte print value gives the two bytes of the
		// text "12".
		byte[] bytes = this.getPrintValueBytes();
		String string = Integer.toString(bytes.length);
		try {
			return string.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FieldValueException(e);
		}
	}

}
