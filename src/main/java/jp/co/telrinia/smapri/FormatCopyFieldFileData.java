/*
 * Holds the settings of one copyField element, read while a SAX parser feeds events to an
 * instance. When startElement sees an element at nesting count 1 whose local name is copyField,
 * loadRootAttributes scans its attributes, parsing the four numeric ones as int and keeping
 * filling as text, and the getters then return these values. Only the root element's attributes
 * are read here; text and nested elements are not examined by this class. Values absent from the
 * document stay at 0 and the empty string.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのコピーフィールド部のXMLデータ構造を示すクラス
 */
final class FormatCopyFieldFileData
        extends FileData
        implements Serializable {

    /** ルートエレメント名 */
    public static final String ELEMENT_NAME_ROOT =
            "copyField";

    /** copyFieldIdNumber属性名 */
    private static final String ATTRIBUTE_NAME_COPY_FIELD_ID_NUMBER =
            "copyFieldIdNumber";

    /** length属性名 */
    private static final String ATTRIBUTE_NAME_LENGTH =
            "length";

    /** sourceStartPosition属性名 */
    private static final String ATTRIBUTE_NAME_SOURCE_START_POSITION =
            "sourceStartPosition";

    /** destinationStartPosition属性名 */
    private static final String ATTRIBUTE_NAME_DESTINATION_START_POSITION =
            "destinationStartPosition";

    /** filling属性名 */
    private static final String ATTRIBUTE_NAME_FILLING =
            "filling";

    /** copyFieldIdNumber属性値 */
    private int mCopyFieldIdNumber =
            0;

    /** length属性値 */
    private int mLength =
            0;

    /** sourceStartPosition属性値 */
    private int mSourceStartPosition =
            0;

    /** destinationStartPosition属性値 */
    private int mDestinationStartPosition =
            0;

    /** filling属性値 */
    private String mFilling =
            "";

    /**
     * コンストラクタ
     */
    public FormatCopyFieldFileData() {

        // なにもしない
    }

    /*
     * (非 Javadoc)
     * @see jp.co.telrinia.smapri.FileData#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes) SAXハンドラのstartElementメソッドを再定義
     */
    @Override
    public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes attributes)
            throws SAXException {

        // The base class runs before the count is read, and this method then treats count 1 as the
        // root element, so nested elements never reach loadRootAttributes.
        super.startElement(uri, localName, qName, attributes);

        // ネスト数１(このクラスがルート)なら、ルートエレメントの属性を取り込む
        if (getNestedElementCount() == 1) {
            // A root with any other name at count 1 is ignored, and every field keeps its default.
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                loadRootAttributes(attributes);
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.telrinia.smapri.FileData#loadRootAttributes(org.xml.sax.Attributes) ルートエレメントの属性を取り込む
     */
    @Override
    protected void loadRootAttributes(Attributes attributes) {

        // The base class takes its share of the root attributes first; the loop below picks only
        // the names this class knows and skips any other attribute.
        super.loadRootAttributes(attributes);

        int attributesLength =
                attributes.getLength();
        // Attributes are matched by local name in document order, and the else-if chain lets each
        // attribute set at most one field.
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_COPY_FIELD_ID_NUMBER)) {
                // A value that is not a decimal int, such as "12a" or one past the int range,
                // throws NumberFormatException, which is swallowed so the field keeps its earlier
                // value, 0 unless already set.
                try {
                    mCopyFieldIdNumber =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            } else if (localName.equals(ATTRIBUTE_NAME_LENGTH)) {
                try {
                    mLength =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            } else if (localName.equals(ATTRIBUTE_NAME_SOURCE_START_POSITION)) {
                try {
                    mSourceStartPosition =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            } else if (localName
                    .equals(ATTRIBUTE_NAME_DESTINATION_START_POSITION)) {
                // parseInt accepts a sign, so "-3" is stored as -3; no range check ties the
                // positions to length.
                try {
                    mDestinationStartPosition =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            } else if (localName.equals(ATTRIBUTE_NAME_FILLING)) {
                // filling is stored as given, with no trimming or check, and may be the empty
                // string.
                mFilling =
                        value;
            }
        }
    }

    /**
     * copyFieldIdNumber属性値を取得する
     *
     * @return copyFieldIdNumber属性値
     */
    public int getCopyFieldIdNumber() {

        return mCopyFieldIdNumber;
    }

    /**
     * length属性値を取得する
     *
     * @return length属性値
     */
    public int getLength() {

        return mLength;
    }

    /**
     * sourceStartPosition属性値を取得する
     *
     * @return sourceStartPosition属性値
     */
    public int getSourceStartPosition() {

        return mSourceStartPosition;
    }

    /**
     * destinationStartPosition属性値を取得する
     *
     * @return destinationStartPosition属性値
     */
    public int getDestinationStartPosition() {

        return mDestinationStartPosition;
    }

    /**
     * filling属性値を取得する
     *
     * @return filling属性値
     */
    public String getFilling() {

        return mFilling;
    }

    /**
     * シリアライズID
     */
    private static final long serialVersionUID =
            8600465542330754864L;
}
