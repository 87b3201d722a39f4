/*
 * Describes one line of a display item and derives what it shows from the field its file data
 * points to. getName searches the field entries for that id and picks the label tied to the id,
 * getDisplayString lays the field's print value over the line's fixed text at a byte position, and
 * getDisplayGraphicFileName pairs a table entry with a graphic value to get a file name. All of
 * them go through the format finder, and isValueSet and getDisplayString build a new FieldValue on
 * each call.
 */
package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

public class DisplayLine extends FormatItem {
	
	private static final long serialVersionUID = 4377558303663818082L;
	
	DisplayLine(FormatDisplayLineFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getLineNumber() {
		FormatDisplayLineFileData fileData = (FormatDisplayLineFileData) getFileData();
		return fileData.getLineNumber();
	}
	
	/**
	 * Returns the first non-empty name among the entries found for the field id, or an empty
	 * string if none has one. A price entry can own up to four calculation result fields with
	 * their own ids, so the id is matched against each before the entry's own field name is used;
	 * a table entry that is an input item uses its input field name when the id matches its input
	 * id.
	 */
	public String getName() {
		FormatDisplayLineFileData fileData = (FormatDisplayLineFileData) getFileData();
		FormatItemFinder formatFinder = getFormatFinder();

		int targetIDNumber = fileData.getFieldIdNumber();
		List<FieldEntry> fieldEntries = formatFinder.findFieldEntries(targetIDNumber);
		Iterator<FieldEntry> fieldEntryIterator = fieldEntries.iterator();
		while (fieldEntryIterator.hasNext()) {
			FieldEntry fieldEntry = (FieldEntry) fieldEntryIterator.next();
			String name = null;
			if (fieldEntry instanceof PriceFieldEntry) {
				
				PriceFieldEntry priceFieldEntry = (PriceFieldEntry) fieldEntry;
				if (priceFieldEntry.getCalculationResultField1IdNumber() == targetIDNumber) {
					name = priceFieldEntry.getCalculationResultField1Name();
				} else if (priceFieldEntry.getCalculationResultField2IdNumber() == targetIDNumber) {
					name = priceFieldEntry.getCalculationResultField2Name();
				} else if (priceFieldEntry.getCalculationResultField3IdNumber() == targetIDNumber) {
					name = priceFieldEntry.getCalculationResultField3Name();
				} else if (priceFieldEntry.getCalculationResultField4IdNumber() == targetIDNumber) {
					name = priceFieldEntry.getCalculationResultField4Name();
				} else {
					name = priceFieldEntry.getFieldName();
				}
			} else if (fieldEntry instanceof TableFieldEntry) {
				
				TableFieldEntry tableFieldEntry = (TableFieldEntry) fieldEntry;
				if (fieldEntry.isInputItem()) {
					if (tableFieldEntry.getInputIdNumber() == targetIDNumber) {
						name = tableFieldEntry.getInputFieldName();
					} else {
						name = tableFieldEntry.getFieldName();
					}
				} else {
					name = fieldEntry.getFieldName();
				}
			} else {
				name = fieldEntry.getFieldName();
			}
			if (name != null) {
				if (name.length() > 0) {
					return name;
				}
			}
		}
		return "";
	}
	
	public DisplayModeType getDisplayMode() {
		FormatDisplayLineFileData fileData = (FormatDisplayLineFileData) getFileData();
		String value = fileData.getDisplayMode();
		DisplayModeType displayModeType = DisplayModeType.valueOfFileData(value);
		return displayModeType;
	}
	
	/**
	 * Any exception while reading the value is printed and counted as not set.
	 */
	public boolean isValueSet() {
		FormatDisplayLineFileData fileData = (FormatDisplayLineFileData) getFileData();
		int fieldIdNumber = fileData.getFieldIdNumber();
		FormatItemFinder formatFinder = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
		try {
			String value = fieldValue.getFieldValueString();
			return (value != null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getDisplayString() throws FieldValueException {
		String result = null;

		try {
			FormatDisplayLineFileData lineFileData = (FormatDisplayLineFileData) getFileData();

			String basicFixedText = lineFileData.getFixedText();
			byte[] basicFixedTextBytes = getBytes(basicFixedText);
			byte[] resultBytes;

			int baseLineIDNumber = lineFileData.getFieldIdNumber();
			FormatItemFinder formatFinder = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();
			FieldValue fieldValue = new FieldValue(baseLineIDNumber, formatFinder, projectFinder, null);
			String displayFixedText = fieldValue.getPrintValueString();
			byte[] targetBytes;
			if (displayFixedText == null) {
				targetBytes = new byte[0];
			} else {
				targetBytes = getBytes(displayFixedText);
			}
			// Field position is 1-based; a position before the start shortens the copy by the
			// overhang, e.g. position 0 gives -1, so the copy goes to byte 0 and a length of 5
			// becomes 4, with copying still taken from byte 0 of the field value.
			int offset = 0;
			int position = lineFileData.getFieldPosition() - 1;
			if (position < 0) {
				offset = position;
				position = 0;
			}
			int copyLength = lineFileData.getFieldLength();
			copyLength += offset;
			// A length made negative by the overhang makes the raw field value the result, and a
			// length of exactly zero leaves the fixed text unchanged.
			if (copyLength < 0) {
				resultBytes = targetBytes;
			} else {
				if (copyLength > 0) {

					String _fillingType = lineFileData.getFieldFilling();
					FillingType fillingType = FillingType.valueOfFileData(_fillingType);

					resultBytes = FormatItem.copyBytes(targetBytes, 0, basicFixedTextBytes, position, copyLength, fillingType);
				} else {
					resultBytes = basicFixedTextBytes;
				}
			}
			result = getString(resultBytes);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FieldValueException(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Uses the first table entry found for the field id and the last graphic value with that id
	 * among the format's field values; if either is missing, the result is null.
	 */
	public String getDisplayGraphicFileName() throws FieldValueException {
		String result = null;
		try {
			FormatDisplayLineFileData lineFileData = (FormatDisplayLineFileData) getFileData();
			int baseLineIDNumber = lineFileData.getFieldIdNumber();
			FormatItemFinder formatFinder = getFormatFinder();
			TableFieldEntry tableFieldEntry = null;
			List<FieldEntry> fieldEntryList = formatFinder.findFieldEntries(baseLineIDNumber);
			Iterator<FieldEntry> fieldEntryIterator = fieldEntryList.iterator();
			while (fieldEntryIterator.hasNext()) {
				FieldEntry curFieldEntry = (FieldEntry) fieldEntryIterator.next();
				if (curFieldEntry instanceof TableFieldEntry) {
					tableFieldEntry = (TableFieldEntry) curFieldEntry;
					break;
				}
			}
			GraphicFieldValue graphicFieldValue = null;
			List<FieldValue> fieldValues = formatFinder.getFieldValues();
			Iterator<FieldValue> iterator = fieldValues.iterator();
			while (iterator.hasNext()) {
				FieldValue curFieldValue = (FieldValue) iterator.next();
				if (curFieldValue.getFieldIdNumber() == baseLineIDNumber) {
					if (curFieldValue instanceof GraphicFieldValue) {
						graphicFieldValue = (GraphicFieldValue) curFieldValue;
					}
				}
			}
			if (tableFieldEntry != null && graphicFieldValue != null) {
				result = graphicFieldValue.getFieldValue(tableFieldEntry, true);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FieldValueException(e.getMessage(), e);
		}
		return result;
	}
}
