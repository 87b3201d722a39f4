/*
 * Reads one search-barcode row from XML as a SAX handler: a "row" element with presetNumber,
 * layout, barcodeField and barcodeValue children, each kept in its own field. startElement opens
 * value capture for each recognised child, and endElement collects the captured text before
 * handing the event to the superclass. The superclass keeps the nesting count and element names
 * that both callbacks use to find their depth.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class PresetSupportSearchBarcodeRowData extends FileData implements Serializable {
	private static final long serialVersionUID = 2197450175479505477L;
	
	private static final String ELEMENT_PRESET_NUMBER				= "presetNumber";
	private static final String ELEMENT_PRESET_LAYOUT_NUMBER		= "layout";
	private static final String ELEMENT_PRESET_SEARCH_BARCODE_FIELD_NAME	= "barcodeField";
	private static final String ELEMENT_PRESET_SEARCH_BARCODE_VALUE	= "barcodeValue";

	public static final String ATTRIBUTE_NAME_SEARCH_BARCODE_ROW = "row";

	/**
	 * Numeric fields stay 0 and string fields stay empty when their element is absent or, for the
	 * numbers, when the text is not an integer.
	 */
	private int mPresetNumber = 0;
	private int mLayoutNumber = 0;
	private String mBarcodeField = "";
	private String mBarcodeValue = "";
	
	public PresetSupportSearchBarcodeRowData() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Read after super.startElement, so a count of 1 is the row element itself and 2 is one of
		// its direct children.
		switch (getNestedElementCount()) {
		case 1:
			if (localName.equals(ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
				loadRootAttributes(attributes);
			}
			break;
		case 2:
			// getElementLocalName(0) is the outermost element, so children are only taken when the
			// document's root is "row".
			if (! getElementLocalName(0).equals(ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
				break;
			}
			if (localName.equals(ELEMENT_PRESET_NUMBER)) {
				startElementValue();
			} else if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
				startElementValue();
			} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_FIELD_NAME)) {
				startElementValue();
			} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_VALUE)) {
				startElementValue();
			}
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Checked before super.endElement, so the count still matches the depth that startElement
		// saw for the same child.
		if (getNestedElementCount() == 2) {
			if (! getElementLocalName(0).equals(ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
				super.endElement(uri, localName, qName);
				return;
			}

			if (localName.equals(ELEMENT_PRESET_NUMBER)) {
				String value = endElementValue();
				// A non-integer such as "12a" is dropped and mPresetNumber keeps its earlier
				// value.
				try {
					mPresetNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
				String value = endElementValue();
				try {
					mLayoutNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_FIELD_NAME)) {
				mBarcodeField = endElementValue();
			} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_VALUE)) {
				mBarcodeValue = endElementValue();
			}
		}
		super.endElement(uri, localName, qName);
	}

	public int getPresetNumber() {
		return mPresetNumber;
	}
	public int getLayoutNumber() {
		return mLayoutNumber;
	}
	public String getBarcodeField() {
		return mBarcodeField;
	}
	public String getBarcodeValue() {
		return mBarcodeValue;
	}
}
