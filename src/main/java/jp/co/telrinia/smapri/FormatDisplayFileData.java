/*
 * Reads a display element into an ordered list of FormatDisplayLineFileData, one per displayLine
 * child. startElement loads the root attributes at nesting count 1 and, at count 2 under that
 * root, opens a child object for each displayLine through startChildElement; endElement closes it
 * through endChildElement and appends the result. startDocument clears the list so each parse
 * starts empty, and getLines returns the list itself.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットのディスプレイ部のXMLデータ構造を示すクラス
 */
final class FormatDisplayFileData
        extends FileData
        implements Serializable {

    /** ルートエレメント名 */
    public static final String ELEMENT_NAME_ROOT =
            "display";

    /** 表示行リスト */
    private ArrayList<FormatDisplayLineFileData> mLines =
            new ArrayList<FormatDisplayLineFileData>();

    /**
     * コンストラクタ
     */
    public FormatDisplayFileData() {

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

        // Clearing after the base call means an instance reused for a second document does not
        // keep lines from the first.
        super.startDocument();

        // 状態などを初期化する
        mLines.clear();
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

        super.startElement(
                uri,
                localName,
                qName,
                attributes);

        // Count 1 is the display element and count 2 its direct children; deeper elements are not
        // handled by this switch.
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

        case 2:

            // 担当のエレメントか調べる
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
                // Only displayLine children are taken; any other name at count 2 is ignored, and
                // this name must match the one tested in endElement.
                if (localName.equals("displayLine")) {

                    // 表示行エレメントなので、属性値を取り込むための準備をする
                    startChildElement(
                            uri,
                            localName,
                            qName,
                            attributes,
                            new FormatDisplayLineFileData());
                }
            }
            break;

        default:

            // 担当エレメントではないので
            // とくに処理を要しない
            break;
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.telrinia.smapri.FileData#endElement(java.lang.String, java.lang.String, java.lang.String) SAXハンドラのendElementメソッドを再定義
     */
    @Override
    public void endElement(
            String uri,
            String localName,
            String qName)
            throws SAXException {

        switch (getNestedElementCount()) {

        case 2:

            // ディスプレイ部の担当であるか否か調べる
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {

                // ディスプレイ表示行エレメントかを調べる
                if (localName.equals("displayLine")) {
                    // The cast assumes the object returned is the FormatDisplayLineFileData
                    // created for this element in startElement.
                    FormatDisplayLineFileData d
                            = (FormatDisplayLineFileData) endChildElement(
                                    uri,
                                    localName,
                                    qName);

                    //ディスプレイ表示行リストに追加する
                    mLines.add(d);
                }
            }
            break;

        default:

            // 担当エレメントではないので
            // とくに処理を要しない
            break;
        }

        // Runs after the child is collected, so the count read above still includes the closing
        // displayLine element.
        super.endElement(
                uri,
                localName,
                qName);
    }

    /**
     * 表示行リストを取得する
     *
     * @return 表示行リスト
     */
    public List<FormatDisplayLineFileData> getLines() {

        // Returns the live list in document order, so a caller's changes alter this object until
        // the next startDocument clears it.
        return mLines;
    }

    /**
     * シリアライズID
     */
    private static final long serialVersionUID =
            -7773048965519156390L;
}
