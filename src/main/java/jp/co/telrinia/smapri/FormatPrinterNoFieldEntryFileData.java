/*
 * Parses a printerNoFieldEntry record: startElement acts only when the nesting count is one and
 * the element has the root name. loadRootAttributes first lets the base read idNumber, then stores
 * the name attribute, which stays empty when absent; a repeated attribute keeps its last value.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds a printerNoFieldEntry element: its idNumber and name attributes.
 */
final class FormatPrinterNoFieldEntryFileData extends FormatFieldEntryFileData {

	private static final long serialVersionUID = 4470829217431553807L;

	public static final String ELEMENT_NAME_ROOT = "printerNoFieldEntry";
	private static final String ATTRIBUTE_NAME_NAME = "name";

	private String mName = "";

	public FormatPrinterNoFieldEntryFileData() {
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

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			if (attributes.getLocalName(i).equals(ATTRIBUTE_NAME_NAME)) {
				mName = attributes.getValue(i);
			}
		}
	}

	public String getName() {
		return mName;
	}
}
