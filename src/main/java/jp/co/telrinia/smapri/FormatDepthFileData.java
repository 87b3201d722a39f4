/*
 * Captures the text of a single depth element as a string. startElement begins value collection
 * when the element is seen at nesting count 1, and endElement, at the same count and before
 * delegating to the base class, ends it and stores the result that getSettingValue returns. No
 * attributes are read.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットの濃度部のXMLデータ構造を示すクラス
 */
final class FormatDepthFileData
        extends FileData
        implements Serializable {

    /** ルートエレメント名 */
    public static final String ELEMENT_NAME_ROOT = "depth";

    /** 設定値 */
    private String mSettingValue = "";

    /**
     * コンストラクタ
     */
    public FormatDepthFileData() {
        // なにもしない
    }

    @Override
    public void startElement(
            final String uri,
            final String localName,
            final String qName,
            final Attributes attributes)
            throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        // ネスト数１(このクラスがルート)なら、設定値の取り込みを開始する
        if (getNestedElementCount() == 1) {
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                // 自分が担当するエレメントなので設定値を取り込むための準備をする
                startElementValue();
            }
        }
    }

    @Override
    public void endElement(
            final String uri,
            final String localName,
            final String qName)
            throws SAXException {

        // ネスト数１(このクラスがルート)なら、追加された値を取り込む
        if (getNestedElementCount() == 1) {
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                // 自分が担当するエレメントなので設定値の取り込みを終了する
                mSettingValue = endElementValue();
            }
        }

        // Called last, so the nesting count checked above is the one in effect while the depth
        // element is still open.
        super.endElement(uri, localName, qName);
    }

    /**
     * 設定値の文字列を取得する
     * @return 設定値の文字列
     */
    public String getSettingValue() {
        return mSettingValue;
    }

    /** 直列化ID */
    private static final long serialVersionUID =
            3422735849628649364L;
}
