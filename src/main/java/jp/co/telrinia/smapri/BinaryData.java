/*
 * Wraps a binary-data format item, returning its command type and its raw bytes by casting the
 * file data to FormatBinaryDataFileData on each call.
 */
package jp.co.telrinia.smapri;

/**
 * バイナリデータのモデル
 */
class BinaryData extends PrintItem {

	private static final long serialVersionUID = 2516624095381206357L;

	BinaryData(final FormatBinaryDataFileData fileData,
			final FormatItemFinder formatFinderObj,
			final ProjectItemFinder projectFinderObj) {
		super(fileData, formatFinderObj, projectFinderObj);
	}

	public CommandType getType() {
		FormatBinaryDataFileData fileData = (FormatBinaryDataFileData) getFileData();
		return CommandType.valueOfFileData(fileData.getType());
	}

	public byte[] getBinaryData() {
		FormatBinaryDataFileData fileData = (FormatBinaryDataFileData) getFileData();
		return fileData.getBinaryData();
	}
}
