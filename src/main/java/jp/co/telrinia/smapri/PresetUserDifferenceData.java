/*
 * Parses one user-definition block as a SAX handler: a "Definition" root whose Name, Length,
 * InputCharCheck, InputLengthCheck and GrantAttribute children fill the fields returned by the
 * getters. startElement calls super first and then uses the nesting count to tell the root (1)
 * from its children (2), starting value capture for each known child. endElement reads the count
 * before calling super, takes the captured text with endElementValue and converts it where needed.
 * Elements outside a "Definition" root, or deeper than one level, are passed through to the
 * superclass without being stored.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class PresetUserDifferenceData extends XMLFormatFileData {
	private static final long serialVersionUID = -7083251089538325718L;

	public static final String ELEMENT_USER_DEFINITION_ROOT		 = "Definition";
	private static final String ELEMENT_USER_DEFINITION_NAME 			 = "Name";
	private static final String ELEMENT_USER_DEFINITION_LENGTH 	  		 = "Length";
	private static final String ELEMENT_USER_DEFINITION_INPUT_CHAR_CHECK = "InputCharCheck";
	private static final String ELEMENT_USER_DEFINITION_INPUT_LENGTH_CHECK = "InputLengthCheck";
	private static final String ELEMENT_USER_DEFINITION_GRANT_ATTRIBUTE	 = "GrantAttribute";

	private String mUserDifferenceName = "";
	private int mUserDifferenceLength = 0;
	private String mUserDifferenceInputCharCheck = "";
	private String mUserDifferenceInputLengthCheck = "";
	/**
	 * Stays NONE until a GrantAttribute element is read.
	 */
	private PresetDefinitionGrantAttributeType mUserDifferenceGrantAttribute = PresetDefinitionGrantAttributeType.NONE;
	
	public PresetUserDifferenceData() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		switch (getNestedElementCount()) {
		case 1:
			if (localName.equals(ELEMENT_USER_DEFINITION_ROOT)) {
				// The root's attributes are handed to the superclass, and capture of its text is
				// started as well.
				loadRootAttributes(attributes);
				startElementValue();
			}
			break;
		case 2:
			// Children are ignored unless the outermost element is "Definition".
			if (! getElementLocalName(0).equals(ELEMENT_USER_DEFINITION_ROOT)) {
				break;
			}
			if (localName.equals(ELEMENT_USER_DEFINITION_NAME)) {
				startElementValue();
			} else if (localName.equals(ELEMENT_USER_DEFINITION_LENGTH)) {
				startElementValue();
			} else if (localName.equals (ELEMENT_USER_DEFINITION_INPUT_CHAR_CHECK)) {
				startElementValue();
			} else if (localName.equals(ELEMENT_USER_DEFINITION_INPUT_LENGTH_CHECK)) {
				startElementValue();
			} else if (localName.equals(ELEMENT_USER_DEFINITION_GRANT_ATTRIBUTE)) {
				startElementValue();
			}
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (getNestedElementCount() == 2) {
			if (! getElementLocalName(0).equals(ELEMENT_USER_DEFINITION_ROOT)) {
				super.endElement(uri, localName, qName);
				return;
			}
			// The string fields take the captured text unchanged, so an empty element gives "".
			if (localName.equals(ELEMENT_USER_DEFINITION_NAME)) {
				mUserDifferenceName = endElementValue();
			} else if (localName.equals(ELEMENT_USER_DEFINITION_LENGTH)) {
				String value = endElementValue();
				// A Length that is not an integer leaves mUserDifferenceLength at its earlier
				// value, 0 by default.
				try {
					mUserDifferenceLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ELEMENT_USER_DEFINITION_INPUT_CHAR_CHECK)) {
				mUserDifferenceInputCharCheck = endElementValue();
			} else if (localName.equals(ELEMENT_USER_DEFINITION_INPUT_LENGTH_CHECK)) {
				mUserDifferenceInputLengthCheck = endElementValue();
			} else if (localName.equals(ELEMENT_USER_DEFINITION_GRANT_ATTRIBUTE)) {
				// The text is mapped to an enum constant by
				// PresetDefinitionGrantAttributeType.valueOfFileData.
				mUserDifferenceGrantAttribute = PresetDefinitionGrantAttributeType.valueOfFileData(endElementValue());
			}
		}
		super.endElement(uri, localName, qName);
	}
	
	public String getUserDifferenceName() { return mUserDifferenceName; }
	public int getUserDifferenceLength() { return mUserDifferenceLength; }
	public String getUserDifferenceInputCharCheck() { return mUserDifferenceInputCharCheck; }
	public String getUserDifferenceInputLengthCheck() { return mUserDifferenceInputLengthCheck; }
	public PresetDefinitionGrantAttributeType getPresetDefinitionGrantAttributeType() { return mUserDifferenceGrantAttribute; }
}
