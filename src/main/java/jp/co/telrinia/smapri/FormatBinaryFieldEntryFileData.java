/*
 * Parses one binaryFieldEntry element from SAX events into a fixed byte value and a list of copy
 * fields. The text of a fixedBinary child at nesting level 2 is collected and converted from
 * hexadecimal when that child ends. Each copyField at level 3 under copyBinary is parsed by its
 * own FormatCopyFieldFileData through startChildElement and appended when it ends. startDocument
 * clears the list so the object can be reused, and the getters return the bytes and the list.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class containing objects
 * that hold information
 * about binary field elements
 * included in an XML file.
 */
final class FormatBinaryFieldEntryFileData extends FormatFieldEntryFileData {
    
	private static final long serialVersionUID = 8353517073158988618L;

	public static final String ELEMENT_NAME_ROOT = "binaryFieldEntry";		//$NON-NLS-1$
    private static final String ELEMENT_NAME_FIXED_BINARY = "fixedBinary";	//$NON-NLS-1$
    private static final String ELEMENT_NAME_COPY_BINARY = "copyBinary";	//$NON-NLS-1$

    /**
     * Zero-length until a fixedBinary child ends with text that converts; text that fails
     * conversion keeps the previous bytes.
     */
    private byte[] mFixedValue = new byte[0];
    /**
     * One entry per completed copyField under copyBinary, in document order; cleared in
     * startDocument.
     */
    private ArrayList<FormatCopyFieldFileData> mCopyFields = new ArrayList<FormatCopyFieldFileData>();

    /**
     * A constructor creates
     * a new default object of
     * {@link FormatBinaryFieldEntryFileData FormatBinaryFieldEntryFileData}
     * and initializes it.
     *
     */
    public FormatBinaryFieldEntryFileData() {
        super();
    }

    @Override
    public void startDocument() throws SAXException {
        // Base setup first; clearing then drops copyField objects from an earlier parse with this
        // object.
        super.startDocument();

        // 子要素を初期化する。
        mCopyFields.clear();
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
            if (localName.equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_ROOT)) {
                loadRootAttributes(attributes);
            }
        } else if (nestLevel == 2) {
            // ROOTの子要素
            if (getElementLocalName(0).equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_ROOT) == false)
                return;
            // The root takes only the base attributes, and fixedBinary supplies no attributes
            // here; only its text content is used.
            if (localName.equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_FIXED_BINARY)) {
                // fixedBinary

                // 要素値の入力を開始する。
                startElementValue();
            }
        } else if (nestLevel == 3) {
            // copyBinaryの子要素

            // 親が下記の要素であること。
            final String nestParent0 = getElementLocalName(0);
            final String nestParent1 = getElementLocalName(1);
            // Both ancestors must match: root/copyBinary/copyField is parsed, while a copyField
            // under any other level-2 element is ignored.
            if (nestParent0.equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_ROOT) == false
                    || nestParent1.equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_COPY_BINARY) == false)
                return;
            if (localName.equals("copyField")) {	//$NON-NLS-1$
                // copyField
                startChildElement(uri, localName, qName, attributes, new FormatCopyFieldFileData());
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        // 現在の要素が下記のいずれかに該当すれば、
        // 各要素に関する処理を実施する。
        final int nestLevel = getNestedElementCount();
        // The level is read before super.endElement, so it equals the level startElement saw for
        // the same element: 2 for fixedBinary, 3 for copyField.
        if (nestLevel == 2) {
            // ROOTの子要素
            if (getElementLocalName(0).equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_ROOT)
                    && localName.equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_FIXED_BINARY)) {
                // 要素値の入力を終了する。
                final String hexString = endElementValue();
                try {
                    // On NumberFormatException the hex text is discarded and mFixedValue keeps its
                    // earlier value.
                    mFixedValue = super.toByteArrayFromHexString(hexString);
                }
                catch (NumberFormatException e) {
                    // フォーマットに無効な文字があった場合は、
                    // 無視する。
                }
            }
        } else if (nestLevel == 3) {
            // copyBinaryの子要素

            // 親が下記の要素であること。
            final String nestParent0 = getElementLocalName(0);
            final String nestParent1 = getElementLocalName(1);
            // Same ancestor test as in startElement, so the object cast here is the one passed to
            // startChildElement.
            if (nestParent0.equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_ROOT)
                    && nestParent1.equals(FormatBinaryFieldEntryFileData.ELEMENT_NAME_COPY_BINARY)
                    && localName.equals("copyField")) {	//$NON-NLS-1$
                // 要素の入力を終了する。
                final FormatCopyFieldFileData element = (FormatCopyFieldFileData)endChildElement(uri, localName, qName);

                // 入力された要素オブジェクトをコレクションに追加する。
                mCopyFields.add(element);
            }
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * @return the mFixedValue
     */
    public byte[] getFixedValue() {
        return mFixedValue;
    }

    /**
     * @return the mCopyFields
     */
    public List<FormatCopyFieldFileData> getCopyFields() {
        // Returns the internal list itself, not a copy, so changes made by a caller show in this
        // object.
        return mCopyFields;
    }

}
