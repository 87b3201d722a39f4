/*
 * Parses a whole format document: the attributes of the root format element become typed fields,
 * and each recognised element nested directly under it becomes a dedicated child object collected
 * in one list. startDocument empties that list. startElement creates the child that matches the
 * element name and passes it to startChildElement, and endElement takes it back from
 * endChildElement and appends it, so getItems follows document order across all kinds. Missing
 * attributes keep their initial values; unparseable integers keep their current value, while
 * unparseable tax values become null.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Extends XMLFormatFileData rather than FileData directly, yet uses the same depth-based handler
 * pattern as the child element classes it creates.
 */
final class FormatFileData extends XMLFormatFileData {

	private static final long serialVersionUID = -5594013889900437593L;

	private static final String ELEMENT_NAME_ROOT = "format";
	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_ENCODING = "encoding";
	private static final String ATTRIBUTE_NAME_TAX_DISCOUNT_PERCENT = "taxDiscountPercent";
	private static final String ATTRIBUTE_NAME_TAX2 = "tax2";
	private static final String ATTRIBUTE_NAME_ZERO_PRICE_PRINTING = "zeroPricePrinting";
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE = "variableSize";
	private static final String ATTRIBUTE_NAME_HEIGHT = "height";
	private static final String ATTRIBUTE_NAME_WIDTH = "width";
	private static final String ATTRIBUTE_NAME_NAME = "name";
	private static final String ATTRIBUTE_NAME_LABEL_GAP_V = "labelGapV";
	private static final String ATTRIBUTE_NAME_LABEL_GAP_L = "labelGapL";
	private static final String ATTRIBUTE_NAME_LABEL_GAP_R = "labelGapR";
	private static final String ATTRIBUTE_NAME_CORNER_RADIOUS = "cornerRadious";
	private static final String ATTRIBUTE_NAME_PRINT_DIRECTION = "printDirection";

	/**
	 * Integer fields start at 0 and keep it when the attribute is missing or malformed, so 0
	 * cannot be told apart from an explicit "0".
	 */
	private int mIdNumber = 0;
	private String mEncoding = "";
	/**
	 * Null means the attribute was absent or not a valid decimal, and callers of
	 * getTaxDiscountPercent and getTax2 must handle that.
	 */
	private BigDecimal mTaxDiscountPercent = null;
	private BigDecimal mTax2 = null;
	private boolean mZeroPricePrinting = false;
	private boolean mVariableSize = false;
	private int mHeight = 0;
	private int mWidth = 0;
	private String mName = "";
	/**
	 * Holds child objects of every recognised kind in the order their elements appear, typed only
	 * as FileData, so their concrete classes have to be checked before use.
	 */
	private ArrayList<FileData> mItems = new ArrayList<FileData>();
	private int mLabelGapV = 0;
	private int mLabelGapL = 0;
	private int mLabelGapR = 0;
	private boolean mCornerRadious = false;
	private String mPrintDirection = "";

	public FormatFileData() {
	}

	/**
	 * Emptying the list here keeps items from an earlier parse out of an instance that is reused
	 * for another document.
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// formatのデータをクリアする
		mItems.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// super.startElement runs before the depth is read, mirroring endElement, where the depth
		// is read before super runs.
		super.startElement(uri, localName, qName, attributes);

		// Depth 1 is the outermost element, and its attributes are read only when it is format, so
		// a document with any other root yields an empty item list and default fields.
		int nestedElementCount = getNestedElementCount();
		if (nestedElementCount == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if (nestedElementCount == 2) {
			// formatのネストしているか
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// Each branch makes a fresh object, so every occurrence, repeats of the same
				// element included, becomes its own list entry; the element names here must match
				// those in endElement exactly.
				if (localName.equals("command")) {
					FormatCommandFileData data = new FormatCommandFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("variableSizeCommand")) {
					FormatVariableSizeCommandFileData data = new FormatVariableSizeCommandFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("textData")) {
					FormatTextDataFileData data = new FormatTextDataFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("binaryData")) {
					FormatBinaryDataFileData data = new FormatBinaryDataFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("speedSettings")) {
					FormatSpeedSettingsFileData data = new FormatSpeedSettingsFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("depthSettings")) {
					FormatDepthSettingsFileData data = new FormatDepthSettingsFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("positionCorrectionSettings")) {
					FormatPositionCorrectionSettingsFileData data = new FormatPositionCorrectionSettingsFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("sheetCutSettings")) {
					FormatSheetCutSettingsFileData data = new FormatSheetCutSettingsFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals(FormatEjectionCutSettingsFileData.ELEMENT_NAME_ROOT)) {
					FormatEjectionCutSettingsFileData data = new FormatEjectionCutSettingsFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("textFieldEntry")) {
					FormatTextFieldEntryFileData data = new FormatTextFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("barcodeFieldEntry")) {
					FormatBarcodeFieldEntryFileData data = new FormatBarcodeFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("priceFieldEntry")) {
					FormatPriceFieldEntryFileData data = new FormatPriceFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("dateTimeFieldEntry")) {
					FormatDateTimeFieldEntryFileData data = new FormatDateTimeFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("sequenceFieldEntry")) {
					FormatSequenceFieldEntryFileData data = new FormatSequenceFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("tableFieldEntry")) {
					FormatTableFieldEntryFileData data = new FormatTableFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("graphicFieldEntry")) {
					FormatGraphicFieldEntryFileData data = new FormatGraphicFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("binaryFieldEntry")) {
					FormatBinaryFieldEntryFileData data = new FormatBinaryFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("quantityFieldEntry")) {
					FormatQuantityFieldEntryFileData data = new FormatQuantityFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("presetNumberFieldEntry")) {
					FormatPresetNumberFieldEntryFileData data = new FormatPresetNumberFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("presetNameFieldEntry")) {
					FormatPresetNameFieldEntryFileData data = new FormatPresetNameFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("printerNoFieldEntry")) {
					FormatPrinterNoFieldEntryFileData data = new FormatPrinterNoFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("display")) {
					FormatDisplayFileData data = new FormatDisplayFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("textFieldValue")) {
					FormatTextFieldValueFileData data = new FormatTextFieldValueFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("graphicFieldValue")) {
					FormatGraphicFieldValueFileData data = new FormatGraphicFieldValueFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("binaryFieldValue")) {
					FormatBinaryFieldValueFileData data = new FormatBinaryFieldValueFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("fieldLength")) {
					FormatFieldLengthFileData data = new FormatFieldLengthFileData();
					startChildElement(uri, localName, qName, attributes, data);
				} else if (localName
						.equals("printHistory")) {
					FormatPrintHistoryFileData data = new FormatPrintHistoryFileData();
					startChildElement(uri, localName, qName, attributes, data);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The child is collected before super.endElement, so the closing element is tested at the
		// same depth of 2 used when it opened.
		if (getNestedElementCount() == 2) {
			// formatのネストしているか
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// endChildElement hands back the object given to startChildElement for this
				// element; a name handled in startElement but missing here would never reach
				// mItems.
				if (localName.equals("command")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("variableSizeCommand")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("textData")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("binaryData")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("speedSettings")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("depthSettings")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("positionCorrectionSettings")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("sheetCutSettings")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals(FormatEjectionCutSettingsFileData.ELEMENT_NAME_ROOT)) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("textFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("barcodeFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("priceFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("dateTimeFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("sequenceFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("tableFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("graphicFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("binaryFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("quantityFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("presetNumberFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("presetNameFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("printerNoFieldEntry")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("display")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("textFieldValue")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("graphicFieldValue")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("binaryFieldValue")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("fieldLength")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				} else if (localName
						.equals("printHistory")) {
					FileData data = (FileData) endChildElement(uri, localName, qName);
					mItems.add(data);
				}
			}
		}

		// super.endElement comes last, after the child above has been collected.
		super.endElement(uri, localName, qName);
	}

	public int getIdNumber() {
		return mIdNumber;
	}

	public String getEncoding() {
		return mEncoding;
	}

	public BigDecimal getTaxDiscountPercent() {
		return mTaxDiscountPercent;
	}

	public BigDecimal getTax2() {
		return mTax2;
	}

	public boolean isZeroPricePrinting() {
		return mZeroPricePrinting;
	}

	public boolean isVariableSize() {
		return mVariableSize;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<FileData> getItems() {
		return mItems;
	}

	public int getLabelGapV() {
		return mLabelGapV;
	}

	public int getLabelGapL() {
		return mLabelGapL;
	}

	public int getLabelGapR() {
		return mLabelGapR;
	}

	public boolean isCornerRadious() {
		return mCornerRadious;
	}

	public String getPrintDirection() {
		return mPrintDirection;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// The superclass reads its own root attributes first, and the loop then scans every
		// attribute by local name; well-formed XML cannot repeat an attribute, so each field is
		// set at most once per element.
		super.loadRootAttributes(attributes);
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			String localName = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// For example, idNumber="12" sets 12, while "12a" makes parseInt throw, and the empty
			// catch keeps the prior value, which is 0 on a fresh object.
			if (localName.equals(ATTRIBUTE_NAME_ID_NUMBER)) {
				try {
					mIdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_ENCODING)) {
				// encoding, name and printDirection are stored as given, with no validation.
				mEncoding = value;
			} else if (localName
					.equals(ATTRIBUTE_NAME_TAX_DISCOUNT_PERCENT)) {
				// taxDiscountPercent="8.5" yields a BigDecimal of 8.5 with scale 1, while "abc"
				// throws and the field is set back to null even if an earlier value had been
				// parsed.
				try {
					mTaxDiscountPercent = new BigDecimal(value);
				} catch (NumberFormatException e) {
					mTaxDiscountPercent = null;
				}
			} else if (localName
					.equals(ATTRIBUTE_NAME_TAX2)) {
				try {
					mTax2 = new BigDecimal(value);
				} catch (NumberFormatException e) {
					mTax2 = null;
				}
			} else if (localName.equals(ATTRIBUTE_NAME_ZERO_PRICE_PRINTING)) {
				// Booleans go through toBoolean, the helper that FormatEjectionCutSettingsFileData
				// also calls statically.
				mZeroPricePrinting = toBoolean(value);
			} else if (localName.equals(ATTRIBUTE_NAME_VARIABLE_SIZE)) {
				mVariableSize = toBoolean(value);
			} else if (localName.equals(ATTRIBUTE_NAME_HEIGHT)) {
				// height and width follow the integer rule: width="400" gives 400, while an empty
				// string throws and leaves the field unchanged.
				try {
					mHeight = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_WIDTH)) {
				try {
					mWidth = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_NAME)) {
				mName = value;
			} else if (localName.equals(ATTRIBUTE_NAME_LABEL_GAP_V)) {
				// The three label gaps are parsed independently, so one malformed gap does not
				// affect the others.
				try {
					mLabelGapV = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_LABEL_GAP_L)) {
				try {
					mLabelGapL = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_LABEL_GAP_R)) {
				try {
					mLabelGapR = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_CORNER_RADIOUS)) {
				mCornerRadious = toBoolean(value);
			} else if (localName.equals(ATTRIBUTE_NAME_PRINT_DIRECTION)) {
				mPrintDirection = value;
			}
		}
	}
}
