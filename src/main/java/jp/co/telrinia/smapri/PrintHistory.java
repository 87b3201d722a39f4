/*
 * Builds history strings for a format's print history item from other fields' current values. For
 * each history field listed in the file data it resolves the source field's bytes through
 * FieldValue, takes a byte slice at the configured start and length, optionally pads it with
 * spaces and decodes it back to a string.
 */
package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PrintHistory extends FormatItem {
	private static final long serialVersionUID = -1069681992633101617L;
	
	PrintHistory(FormatPrintHistoryFileData fileData, FormatItemFinder formatItemFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatItemFinder, projectFinder);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getFieldIdNumber() {
		FormatPrintHistoryFileData fileData = (FormatPrintHistoryFileData) getFileData();
		return fileData.getFieldIdNumber();
	}
	
	public int getLength() {
		FormatPrintHistoryFileData fileData = (FormatPrintHistoryFileData) getFileData();
		return fileData.getLength();
	}
	
	/**
	 * Returns one entry per history field, in file order. An entry is null when the source field
	 * has no bytes or FieldValue throws a field-value or encoding exception.
	 */
	public List<String> getFieldData(boolean fill) {
		ArrayList<String> fieldDataList = new ArrayList<String>();
		
		FormatPrintHistoryFileData fileData = (FormatPrintHistoryFileData) getFileData();
		
		FormatItemFinder formatItemFinder = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		for (FormatPrintHistoryFieldFileData historyField : fileData.getPrintHistoryFields()) {
			String subString = null;
			try {
				int fieldIdNumber = historyField.getHistoryFieldIdNumber();
				FieldValue fieldValue = new FieldValue(fieldIdNumber, formatItemFinder, projectFinder, null);
				byte[] bytes = fieldValue.getFieldValueBytes();
				if (bytes != null) {
					// The source start position is 1-based; start 3 gives index 2.
					int historyIndex = historyField.getSourceStartPosition() - 1;
					int historyLength = historyField.getLength();
					// Clamps the slice to the bytes available: with 5 source bytes, start 3 and
					// length 4, realLength is min(4, 3) = 3, copying bytes 2 to 4. A start past
					// the end gives a length of 0 or less and an empty slice.
					int realLength = Math.min(historyLength, bytes.length - historyIndex);
					byte[] historyBytes;
					if (realLength <= 0) {
						historyBytes = new byte[0];
					} else {
						historyBytes = new byte[realLength];
						System.arraycopy(bytes, historyIndex, historyBytes, 0, realLength);
					}
					// Pad with spaces up to the history field length
					if (fill && (historyBytes.length < historyLength)) {
						byte[] filledBytes = new byte[historyLength];
						System.arraycopy(historyBytes, 0, filledBytes, 0, historyBytes.length);
						for (int i=historyBytes.length; i<historyLength; i++) {
							filledBytes[i] = ' ';
						}
						historyBytes = filledBytes;
					}
					subString = fieldValue.getString(historyBytes);
				}
			} catch (UnsupportedEncodingException e) {
			} catch (FieldValueException e) {
			}
			
			fieldDataList.add(subString);
		}
		return fieldDataList;
	}
	
}
