/*
 * Adds an integer idNumber, read from the attributes of the root element, to the data that
 * FormatPrintItemFileData loads.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;

class FormatFieldValueFileData extends FormatPrintItemFileData implements
		Serializable {

	private static final long serialVersionUID = -3318476963034276611L;

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";

	private int mIdNumber = 0;

	protected FormatFieldValueFileData() {
	}

	/**
	 * Presets the id; a parsable idNumber attribute later replaces it, while a missing or
	 * non-numeric one keeps this value.
	 */
	protected FormatFieldValueFileData(int idNumber) {
		mIdNumber = idNumber;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			String localName = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (localName.equals(ATTRIBUTE_NAME_ID_NUMBER)) {
				try {
					mIdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	public int getIdNumber() {
		return mIdNumber;
	}

}
