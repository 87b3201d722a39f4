package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds a graphicFieldValue element, which prints the printed image of a graphic or table field; its idNumber names the field.
 */
final class FormatGraphicFieldValueFileData extends FormatFieldValueFileData {

	private static final long serialVersionUID = 186242001810600L;

	public static final String ELEMENT_NAME_ROOT = "graphicFieldValue";

	public FormatGraphicFieldValueFileData() {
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
