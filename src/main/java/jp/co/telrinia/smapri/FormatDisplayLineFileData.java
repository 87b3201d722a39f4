/*
 * Reads one displayLine element from SAX events into plain fields: the lineNumber attribute of the
 * root, the text of a fixedText element nested directly under it, and the attributes of a
 * displayLineField element nested directly under it. startElement and endElement route each event
 * by nesting depth and by whether the outermost element is displayLine, and the getters then
 * return the stored values. An attribute that is missing, or an integer that fails to parse,
 * leaves its field at the initial value.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class FormatDisplayLineFileData extends FileData implements
		Serializable {

	private static final long serialVersionUID = 8825022939327051589L;

	public static final String ELEMENT_NAME_ROOT = "displayLine";
	private static final String ELEMENT_NAME_FIXED_TEXT = "fixedText";
	private static final String ELEMENT_NAME_DISPLAY_LINE_FIELD = "displayLineField";
	private static final String ATTRIBUTE_NAME_LINE_NUMBER = "lineNumber";
	private static final String ATTRIBUTE_NAME_FIELD_ID_NUMBER = "fieldIdNumber";
	private static final String ATTRIBUTE_NAME_FIELD_POSITION = "position";
	private static final String ATTRIBUTE_NAME_FIELD_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_FIELD_FILLING = "filling";
	private static final String ATTRIBUTE_NAME_DISPLAY_MODE = "displayMode";

	private int mLineNumber = 0;
	private String mFixedText = "";
	private int mFieldIdNumber = 0;
	private int mFieldPosition = 0;
	/**
	 * Starts at -1 rather than 0, so getFieldLength returns -1 when no length attribute was
	 * parsed, which differs from an explicit length of 0.
	 */
	private int mFieldLength = -1;
	private String mFieldFilling = "";
	private String mDisplayMode = "";

	public FormatDisplayLineFileData() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The super call comes first here and last in endElement, and the depth tests in both
		// handlers rely on that mirrored order, so keep it when editing either one.
		super.startElement(uri, localName, qName, attributes);

		int nestedElementCount = getNestedElementCount();
		// Depth 1 is the outermost element, and only a displayLine there supplies lineNumber.
		if (nestedElementCount == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if (nestedElementCount == 2) {
			// displayLineのネストしているか
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// The text is collected between startElementValue here and endElementValue on
				// close, and a second fixedText replaces the first.
				if (localName.equals(ELEMENT_NAME_FIXED_TEXT)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_NAME_DISPLAY_LINE_FIELD)) {
					// Each displayLineField overwrites only the attributes it carries, so with two
					// such elements the later element's values win and any attribute it lacks
					// keeps the earlier value.
					loadDisplayLineFieldAttributes(attributes);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (getNestedElementCount() == 2) {
			// displayLineのネストしているか
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_TEXT)) {
					mFixedText = endElementValue();
				}
			}
		}

		super.endElement(uri, localName, qName);
	}

	public int getLineNumber() {
		return mLineNumber;
	}

	public String getFixedText() {
		return mFixedText;
	}

	public int getFieldIdNumber() {
		return mFieldIdNumber;
	}

	public int getFieldPosition() {
		return mFieldPosition;
	}

	public int getFieldLength() {
		return mFieldLength;
	}

	public String getFieldFilling() {
		return mFieldFilling;
	}

	public String getDisplayMode() {
		return mDisplayMode;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			String localName = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (localName.equals(ATTRIBUTE_NAME_LINE_NUMBER)) {
				try {
					// For example, lineNumber="3" gives 3, while "three" throws
					// NumberFormatException, which is swallowed and leaves 0 or any earlier value.
					mLineNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	private void loadDisplayLineFieldAttributes(Attributes attributes) {
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			String localName = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (localName.equals(ATTRIBUTE_NAME_FIELD_ID_NUMBER)) {
				try {
					mFieldIdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_FIELD_POSITION)) {
				try {
					mFieldPosition = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_FIELD_LENGTH)) {
				try {
					mFieldLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_FIELD_FILLING)) {
				// filling and displayMode are stored as raw strings with no checking.
				mFieldFilling = value;
			} else if (localName.equals(ATTRIBUTE_NAME_DISPLAY_MODE)) {
				mDisplayMode = value;
			}
		}
	}
}
