/*
 * Parses a presetNameFieldEntry record: startElement acts only when the nesting count is one and
 * the element has the root name, then loadRootAttributes lets the base read idNumber before taking
 * the name attribute as the input name. Without that attribute, the input name stays empty. The
 * preset name is never read from the file; it starts empty and changes only through
 * setDefaultValueForPreset.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds a presetNameFieldEntry element: its idNumber and name attributes. The value is the preset
 * name that a preset sets.
 */
final class FormatPresetNameFieldEntryFileData extends FormatFieldEntryFileData {

	private static final long serialVersionUID = 7016145657431L;

	public static final String ELEMENT_NAME_ROOT = "presetNameFieldEntry";
	private static final String ATTRIBUTE_NAME_NAME = "name";

	private String mInputName = "";
	private String mPresetName = "";

	public FormatPresetNameFieldEntryFileData() {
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

	public String getPresetName() {
		return mPresetName;
	}

	public void setDefaultValueForPreset(String value) {
		mPresetName = value;
	}
}
