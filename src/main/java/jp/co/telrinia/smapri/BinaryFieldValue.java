/*
 * Builds a binary field's print command: the print value bytes are first advanced by the sequence
 * for the given page, then fitted to the configured length.
 */
package jp.co.telrinia.smapri;

/**
 * バイナリフィールド値のモデル。フィールド値のバイト列を、ページごとの連番と長さ・充填を適用して印字します。
 */
class BinaryFieldValue extends FieldValue {

	private static final long serialVersionUID = 3021904857193322618L;

	BinaryFieldValue(FormatBinaryFieldValueFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public byte[] getPrintCommand(int page) throws FieldValueException {
		FormatBinaryFieldValueFileData fileData = (FormatBinaryFieldValueFileData) getFileData();
		byte[] bytes = processSequence(getPrintValueBytes(), fileData.getSequenceFieldValue(), page);
		int length = fileData.getLength();
		// A length of 0 or less leaves the bytes as they are; otherwise short values are padded
		// through copyBytes unless the filling is NOT_FILL, and long ones are cut, e.g. 6 bytes
		// with length 4 keep the first 4.
		if (bytes != null && length > 0) {
			FillingType filling = FillingType.valueOfFileData(fileData.getFilling());
			if (filling != FillingType.NOT_FILL && bytes.length < length) {
				bytes = copyBytes(bytes, 0, new byte[0], 0, length, filling);
			}
			if (bytes.length > length) {
				byte[] cut = new byte[length];
				System.arraycopy(bytes, 0, cut, 0, length);
				bytes = cut;
			}
		}
		return bytes;
	}

	boolean isSequenceValue() {
		FormatBinaryFieldValueFileData fileData = (FormatBinaryFieldValueFileData) getFileData();
		// True when the file data names a sequence field or an entry with this field's ID is a
		// sequence entry.
		return fileData.getSequenceFieldValue() != null || isReferToSequenceFieldEntry();
	}
}
