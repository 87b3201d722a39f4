/*
 * Reads the startPosition and length attributes of a sequenceFieldValue root element as integers,
 * on top of whatever FormatFieldValueFileData loads from the same root; both stay 0 when absent.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FormatSequenceFieldValueFileData
		extends FormatFieldValueFileData {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 2307822050045651669L;

	/**
	 * ルートエレメントの要素名
	 */
	public static final  String ELEMENT_NAME_ROOT = "sequenceFieldValue";

	private static final String ATTRIBUTE_NAME_START_POSITION
			= "startPosition";
	private static final String ATTRIBUTE_NAME_LENGTH = "length";

	/**
	 * 開始位置（sequenceFieldValueアトリビュート）
	 */
	private int mStartPosition = 0;
	/**
	 * 長さ（sequenceFieldValueアトリビュート）
	 */
	private int mLength = 0;

	/* (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Only the root at depth 1 is examined; child elements produce no data in this class
		// beyond what the superclass does.
		if (getNestedElementCount() == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		}
	}

	/**
	 * 開始位置（sequenceFieldValueアトリビュート）を返す
	 * @return 開始位置（sequenceFieldValueアトリビュート）
	 */
	public int getStartPosition() {
		return mStartPosition;
	}
	/**
	 * 長さ（sequenceFieldValueアトリビュート）を返す
	 * @return 長さ（sequenceFieldValueアトリビュート）
	 */
	public int getLength() {
		return mLength;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FormatFieldValueFileData#loadRootAttributes(
	 * org.xml.sax.Attributes)
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// Each value is parsed independently, and one that fails to parse, such as length="x",
			// leaves that field as it was while the other can still be set.
			if (name.equals(ATTRIBUTE_NAME_START_POSITION)) {
				try{
					mStartPosition = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}
			else if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				try{
					mLength = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}
		}
	}
}
