/*
 * Parses a presetNumberFieldEntry record: startElement acts only when the nesting count is one and
 * the element has the root name, then loadRootAttributes lets the base read idNumber before taking
 * the name attribute as the input name, which stays empty when the attribute is absent. The preset
 * number is not taken from the file; it starts empty and is set only through
 * setDefaultValueForPreset.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds a presetNumberFieldEntry element: its idNumber and name attributes. The value is the preset
 * number that a preset sets.
 */
final class FormatPresetNumberFieldEntryFileData extends FormatFieldEntryFileData {

	private static final long serialVersionUID = 6349118658116L;

	public static final String ELEMENT_NAME_ROOT = "presetNumberFieldEntry";
	private static final String ATTRIBUTE_NAME_NAME = "name";

	private String mInputName = "";
	private String mPresetNumber = "";

	public FormatPresetNumberFieldEntryFileData() {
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
				mInputName = attributes.getValue(i);
			}
		}
	}

	public String getInputName() {
		return mInputName;
	}

	public String getPresetNumber() {
		return mPresetNumber;
	}

	public void setDefaultValueForPreset(String value) {
		mPresetNumber = value;
	}
}
