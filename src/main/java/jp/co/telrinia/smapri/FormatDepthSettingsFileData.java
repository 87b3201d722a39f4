/*
 * Reads a depthSettings element: its substitutionString and defaultValue attributes and the
 * command and depth elements directly inside it. At nesting count 1 the root attributes are
 * loaded; at count 2, under that root, startElement hands each command or depth child to a new
 * FormatCommandFileData or FormatDepthFileData through startChildElement, and endElement takes the
 * finished object back from endChildElement and appends it to the matching list. startDocument
 * empties both lists first, and the getters return the lists themselves in document order.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットの濃度情報のXMLデータ構造を示すクラス
 */
final class FormatDepthSettingsFileData
        extends FileData
        implements Serializable {

    /** ルートエレメント名 */
    public static final String ELEMENT_NAME_ROOT = "depthSettings";

    /** substitutionString属性名 */
    private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING
            = "substitutionString";

    /** defaultValue属性名 */
    private static final String ATTRIBUTE_NAME_DEFAULT_VALUE
            = "defaultValue";

    /**  直列化ID */
    private static final long serialVersionUID = 6199745223412669431L;

    /** substitutionString属性値 */
    private String mSubstitutionString = "";

    /** defaultValue属性値 */
    private String mDefaultValue = "";
    /** コマンドリスト */
    private ArrayList<FormatCommandFileData> mCommands = new ArrayList<FormatCommandFileData>();
    /** 濃度リスト */
    private ArrayList<FormatDepthFileData> mDepths = new ArrayList<FormatDepthFileData>();

    /**
     * コンストラクタ
     */
    public FormatDepthSettingsFileData() {
        // なにもしない
    }

    /*
     * （非 Javadoc）
     * @see jp.co.telrinia.smapri.FileData#startDocument()
     * ドキュメント開始のイベントメソッド
     */
    @Override
    public void startDocument()
            throws SAXException {

        // The command and depth lists are cleared at the start of each document, so a reused
        // instance does not keep entries from an earlier parse.
        super.startDocument();

        // 状態などを初期化する
        mCommands.clear();
        mDepths.clear();
    }
    
    /*
     * （非 Javadoc）
     * @see jp.co.telrinia.smapri.FileData#startElement(String, String, String, Attributes)
     */
    @Override
    public void startElement(
            final String uri,
            final String localName,
            final String qName,
            final Attributes attributes)
            throws SAXException {

        // The base class runs first; the switch then treats count 1 as depthSettings and count 2
        // as its direct children.
        super.startElement(uri, localName, qName, attributes);

        switch (getNestedElementCount()) {

        case 1:

            // 自分を示すネスト数1の状態でstartElementが呼ばれたのなら、
            // このクラスの担当のエレメントか調べる
            if (localName.equals(ELEMENT_NAME_ROOT)) {

                // このクラスの担当なのでこのエレメントの属性値を取り込む
                loadRootAttributes(attributes);

                // ネスト数1(このクラスがルート)
                break;
            } else {

                // 自分が担当するエレメントではなかったので処理を抜ける
                return;
            }
        // The child names tested here must match those in endElement, or a child started here
        // would never be added to a list.
        case 2:

            // 担当のエレメントか調べる
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
                // コマンドエレメントか濃度エレメントかを調べる
                if (localName.equals("command")) {
                    // ネスト数に適したレベルでサブエレメントの属性を取り込む
                    startChildElement(uri, localName, qName, attributes,
                            new FormatCommandFileData());
                } else if (localName.equals(FormatDepthFileData.ELEMENT_NAME_ROOT)) {
                    // ネスト数に適したレベルでサブエレメントの属性を取り込む
                    startChildElement(uri, localName, qName, attributes,
                            new FormatDepthFileData());
                }
            }
            break;
        default:
            // 担当エレメントではないのでとくに処理を要しない
            break;
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.telrinia.smapri.FileData#endElement(java.lang.String, java.lang.String, java.lang.String)
     * endElementメソッドを再定義
     */
    @Override
    public void endElement(
            String uri,
            String localName,
            String qName)
            throws SAXException {

        // The count is read before super.endElement, so a closing child is still seen at count 2,
        // as it was in startElement.
        switch (getNestedElementCount()) {

        case 2:

            // 担当のエレメントか調べる
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {

                // コマンドエレメントか濃度エレメントかを調べる
                if (localName.equals("command")) {
                    // The cast assumes endChildElement returns the object created for the same
                    // command element in startElement; any other type would raise
                    // ClassCastException.
                    FormatCommandFileData d
                    = (FormatCommandFileData) endChildElement(
                            uri,
                            localName,
                            qName);
                    // Entries are appended as each child closes, so the list follows document
                    // order, and even a command element with no content adds one.
                    mCommands.add(d);
                } else if (localName.equals(FormatDepthFileData.ELEMENT_NAME_ROOT)) {
                    FormatDepthFileData d
                    = (FormatDepthFileData) endChildElement(
                            uri,
                            localName,
                            qName);
                    // Each depth child adds one entry; duplicates are kept.
                    mDepths.add(d);
                }
            }
            break;
        default:
            // 担当エレメントではないのでとくに処理を要しない
            break;
        }

        super.endElement(uri, localName, qName);
    }

    /**
     * substitutionString属性値を取得する
     *
     * @return substitutionString属性値
     */
    public String getSubstitutionString() {

        return mSubstitutionString;
    }

    /**
     * defaultValue属性値を取得する
     *
     * @return defaultValue属性値
     */
    public String getDefaultValue() {

        return mDefaultValue;
    }
    /**
     * コマンド配列を取得する
     * @return コマンド配列
     */
    public List<FormatCommandFileData> getCommands () {
        // Returns the live list, not a copy, so changes by a caller alter this object, and the
        // next startDocument clears it.
        return mCommands;
    }

    /**
     * 濃度用配列を取得する
     * @return 濃度配列
     */
    public List<FormatDepthFileData> getDepths () {
        // Also the live list, emptied again by startDocument.
        return mDepths;
    }
    
    @Override
    protected void loadRootAttributes(
            final Attributes attributes) {

        // 親が取り込むルートエレメント属性を取り込む
        super.loadRootAttributes(attributes);

        int attributesLength =
                attributes.getLength();
        // Other attribute names are skipped, and absent ones keep the empty string.
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) {
                mSubstitutionString =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_DEFAULT_VALUE)) {
                mDefaultValue =
                        value;
            }
        }
    }
}
