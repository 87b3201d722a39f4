/*
 * Parses one binaryFieldValue element from SAX events. The root attributes length and filling go
 * into fields, with length parsed as a decimal integer. An optional sequenceFieldValue child at
 * nesting level 2 is parsed by its own FormatSequenceFieldValueFileData, handed over through
 * startChildElement and kept when its end tag arrives. Getters expose the results afterwards.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FormatBinaryFieldValueFileData extends FormatFieldValueFileData {
	
	private static final long serialVersionUID = 7962341950269916283L;

	public static final String ELEMENT_NAME_ROOT = "binaryFieldValue";	//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_LENGTH = "length";		//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_FILLING = "filling";		//$NON-NLS-1$

    private int mLength = 0;
    private String mFilling = "";
    /**
     * null when no sequenceFieldValue child has ended; if several appear under the root, the last
     * one to end is kept.
     */
    private FormatSequenceFieldValueFileData mSequenceFieldValue = null;

    /**
     * A constructor creates
     * a new default object of
     * {@link FormatBinaryFieldValueFileData FormatBinaryFieldValueFileData}
     * and initializes it.
     *
     */
    public FormatBinaryFieldValueFileData() {
        super();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // 現在の要素が下記のいずれかに該当すれば、
        // 各要素に関する処理を実施する。
        final int nestLevel = getNestedElementCount();
        if (nestLevel == 1) {
            // ROOT
            if (localName.equals(FormatBinaryFieldValueFileData.ELEMENT_NAME_ROOT)) {
                loadRootAttributes(attributes);
            }
        } else if (nestLevel == 2) {
            // ROOTの子要素
            if (getElementLocalName(0).equals(FormatBinaryFieldValueFileData.ELEMENT_NAME_ROOT) == false)
                return;
            // Only a sequenceFieldValue directly under the binaryFieldValue root is handed to a
            // child parser; other children are ignored.
            if (localName.equals("sequenceFieldValue")) {	//$NON-NLS-1$
                // sequenceFieldValue
                startChildElement(uri, localName, qName, attributes, new FormatSequenceFieldValueFileData());
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        // 現在の要素が下記のいずれかに該当すれば、
        // 各要素に関する処理を実施する。
        final int nestLevel = getNestedElementCount();
        // The level is read before super.endElement, so the child is still seen at level 2, as in
        // startElement.
        if (nestLevel == 2) {
            // ROOTの子要素
            if (getElementLocalName(0).equals(FormatBinaryFieldValueFileData.ELEMENT_NAME_ROOT)
                    && localName.equals("sequenceFieldValue")) {	//$NON-NLS-1$
                // 要素の入力を終了する。
                mSequenceFieldValue = (FormatSequenceFieldValueFileData)endChildElement(uri, localName, qName);
            }
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * @return the mLength
     */
    public int getLength() {
        return mLength;
    }

    /**
     * @return the mFilling
     */
    public String getFilling() {
        return mFilling;
    }

    /**
     * @return the mSequenceFieldValue
     */
    public FormatSequenceFieldValueFileData getSequenceFieldValue() {
        // Returns null when the element had no sequenceFieldValue child.
        return mSequenceFieldValue;
    }

    @Override
    protected void loadRootAttributes(Attributes attributes) {
        super.loadRootAttributes(attributes);

        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (localName.equals(FormatBinaryFieldValueFileData.ATTRIBUTE_NAME_LENGTH)) {
                try {
                    // A value such as length="x" is ignored and mLength keeps its prior value, 0
                    // by default.
                    mLength = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBinaryFieldValueFileData.ATTRIBUTE_NAME_FILLING)) {
                // filling is stored as given, with no check of its content.
                mFilling = value;
            }
        }
    }

}
