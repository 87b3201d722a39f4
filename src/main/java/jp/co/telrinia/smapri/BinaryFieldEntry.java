/*
 * Exposes a binary field entry's fixed bytes and copy-field list by casting getFileData() to
 * FormatBinaryFieldEntryFileData in each getter.
 */
package jp.co.telrinia.smapri;

/**
 * バイナリフィールドエントリーのモデル。値は固定のバイト列とコピー元フィールドから作られ、入力はできません。
 */
public class BinaryFieldEntry extends FieldEntry {

	private static final long serialVersionUID = -5406713379920312046L;

	BinaryFieldEntry(FormatBinaryFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * 固定のバイト列を取得します。
	 */
	public byte[] getFixedValue() {
		return ((FormatBinaryFieldEntryFileData) getFileData()).getFixedValue();
	}

	/**
	 * FieldValue passes this list with getFixedValue to applyCopies, which overlays other fields'
	 * values onto the fixed bytes.
	 */
	java.util.List<FormatCopyFieldFileData> getCopyFields() {
		return ((FormatBinaryFieldEntryFileData) getFileData()).getCopyFields();
	}
}
