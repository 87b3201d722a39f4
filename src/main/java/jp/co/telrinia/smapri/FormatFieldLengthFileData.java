package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds a fieldLength element, which prints the length of another field's print value; its idNumber names the field.
 */
final class FormatFieldLengthFileData extends FormatFieldValueFileData {

	private static final long serialVersionUID = 3256233219474L;

	public static final String ELEMENT_NAME_ROOT = "fieldLength";

	public FormatFieldLengthFileData() {
		super();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (getNestedElementCount() == 1 && localName.equals(ELEMENT_NAME_ROOT)) {
			loadRootAttributes(attributes);
		}
	}
}
