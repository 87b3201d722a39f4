/*
 * Parses one binaryData element from SAX events: its type attribute is kept as a string, and its
 * text content, read as hexadecimal, becomes a byte array. startElement begins collecting text
 * when the root appears at nesting level 1, and endElement ends collection at the same level and
 * converts the text.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class containing objects
 * that hold information
 * about binary data elements
 * included in an XML file.
 */
final class FormatBinaryDataFileData extends FormatPrintItemFileData implements Serializable {
    
	private static final long serialVersionUID = -1267548668414549836L;

	public static final String ELEMENT_NAME_ROOT = "binaryData";			//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_TYPE = "type";				//$NON-NLS-1$

    /**
     * Both default to empty; mBinaryData stays a zero-length array when the element is absent or
     * its text fails to convert.
     */
    private String mType = "";
    private byte[] mBinaryData = new byte[0];

    /**
     * A constructor creates
     * a new default object of
     * {@link FormatBinaryDataFileData FormatBinaryDataFileData}
     * and initializes it.
     *
     */
    public FormatBinaryDataFileData() {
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
            if (localName.equals(FormatBinaryDataFileData.ELEMENT_NAME_ROOT)) {
                loadRootAttributes(attributes);

                // 要素値の入力を開始する。
                startElementValue();
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        // 現在の要素が下記のいずれかに該当すれば、
        // 各要素に関する処理を実施する。
        final int nestLevel = getNestedElementCount();
        // Checked before super.endElement, so the root is still at level 1 here, matching the
        // level startElement used.
        if (nestLevel == 1) {
            // ROOT
            if (localName.equals(FormatBinaryDataFileData.ELEMENT_NAME_ROOT)) {
                // 要素値の入力を終了する。
                final String hexString = endElementValue();
                try {
                    // If conversion throws NumberFormatException, the exception is swallowed and
                    // the previous bytes, empty by default, are kept.
                    mBinaryData = super.toByteArrayFromHexString(hexString);
                }
                catch (NumberFormatException e) {
                    // フォーマットに無効な文字があった場合は、
                    // 無視する。
                }
            }
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * @return the mType
     */
    public String getType() {
        return mType;
    }

    /**
     * @return the mBinaryData
     */
    public byte[] getBinaryData() {
        // Returns the internal array itself, so a caller writing into it changes this object.
        return mBinaryData;
    }

    @Override
    protected void loadRootAttributes(Attributes attributes) {
        // Base attributes first, then type; any other attribute name is ignored here.
        super.loadRootAttributes(attributes);

        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (localName.equals(FormatBinaryDataFileData.ATTRIBUTE_NAME_TYPE)) {
                mType = value;
            }
        }
    }

}
