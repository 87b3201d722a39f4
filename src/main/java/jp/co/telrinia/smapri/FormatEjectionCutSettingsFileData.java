/*
 * Holds one ejectionCutSettings element parsed from SAX events: the defaultValue attribute of the
 * root as a boolean, and each command element nested directly under it, kept in document order. A
 * command opens as a new FormatCommandFileData that is passed to startChildElement, and when it
 * closes, endChildElement returns it so it can be appended to the list.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class FormatEjectionCutSettingsFileData extends FileData implements
		Serializable {

	private static final long serialVersionUID = -7544238113589832064L;

	/**
	 * Public so that FormatFileData can recognise this element by the same name when it dispatches
	 * its children.
	 */
	public static final String ELEMENT_NAME_ROOT = "ejectionCutSettings";
	private static final String ATTRIBUTE_NAME_DEFAULT_VALUE = "defaultValue";

	private boolean mDefaultValue = false;
	private ArrayList<FormatCommandFileData> mCommands = new ArrayList<FormatCommandFileData>();

	public FormatEjectionCutSettingsFileData() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		int nestedElementCount = getNestedElementCount();
		if (nestedElementCount == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if (nestedElementCount == 2) {
			// ejectionCutSettingsのネストしているか
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// Only a command one level below ejectionCutSettings is captured, and any other
				// name at that depth gets no child object.
				if (localName.equals("command")) {
					FormatCommandFileData data = new FormatCommandFileData();
					startChildElement(uri, localName, qName, attributes, data);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (getNestedElementCount() == 2) {
			// ejectionCutSettingsのネストしているか
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals("command")) {
					// The cast relies on endChildElement returning the object that was started for
					// this command, so the names tested in the two handlers must match.
					FormatCommandFileData data = (FormatCommandFileData) endChildElement(
							uri, localName, qName);
					mCommands.add(data);
				}
			}
		}

		super.endElement(uri, localName, qName);
	}

	public boolean getDefaultValue() {
		return mDefaultValue;
	}

	/**
	 * Returns the list itself, not a copy, so changes made by the caller show up in this object.
	 */
	public List<FormatCommandFileData> getCommands() {
		return mCommands;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			String localName = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (localName.equals(ATTRIBUTE_NAME_DEFAULT_VALUE)) {
				// Parsed by the same static toBoolean helper that FormatFileData uses for its own
				// flags.
				mDefaultValue = FormatFileData.toBoolean(value);
			}
		}
	}
}
