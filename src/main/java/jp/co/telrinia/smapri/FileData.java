/*
 * Base SAX handler for the file data of one element. It keeps a stack of open element local names
 * and gives subclasses two ways to gather content. Text can be collected between startElementValue
 * and endElementValue. A nested subtree can be handed to another DefaultHandler between
 * startChildElement and endChildElement, and during that span startElement, characters and
 * endElement are forwarded to it. Static helpers turn attribute or text strings into booleans,
 * calendars, byte arrays and unescaped text.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * １つの要素に対応するファイルデータの基底クラス
 */
abstract class FileData extends DefaultHandler {
    /** 現在のネストの位置にある要素を保持 */
    private ArrayList<String> mElements = new ArrayList<String>();
    /** 要素の値を保持 */
    private StringBuilder mElementValue = null;

    /** 子要素（モデルオブジェクト）を保持 */
    private org.xml.sax.helpers.DefaultHandler mChildElementValue = null;

    /** 構築 */
    public FileData() {
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Clearing the stack lets one handler parse several documents in turn, with the depth
        // starting again from zero.
        mElements.clear();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // 要素名をスタックに入れる
        mElements.add(localName);

        // **子要素が要素ハンドラを持っている場合はそのハンドラに処理を委譲する．
        if (mChildElementValue != null) {
            // Forwarding happens after the push, and a handler set by startChildElement has
            // already been given this opening tag there. A subclass should therefore call
            // startChildElement after this base method runs, or the child sees the tag twice.
            mChildElementValue.startElement(namespaceURI, localName, qName, atts);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        // 要素名スタックを更新
        final int size = mElements.size();
        if (size > 0) {
            // The name is popped before forwarding, so a depth read after this base method already
            // leaves out the closing element.
            mElements.remove(size - 1);
        }

        // **子要素が要素ハンドラを持っている場合はそのハンドラに処理を委譲する．
        if (mChildElementValue != null) {
            // endChildElement also sends endElement to the handler. A subclass should call it
            // before this base method, which then finds no handler and forwards nothing.
            mChildElementValue.endElement(namespaceURI, localName, qName);
        }

        super.endElement(namespaceURI, localName, qName);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // 文字列の値をセットする．
        if (mElementValue != null) {
            // SAX may deliver one text node in several calls, so the pieces are appended; while
            // collecting, the text of nested elements is gathered too.
            mElementValue.append(ch, start, length);
        }

        // **子要素が要素ハンドラを持っている場合はそのハンドラに処理を委譲する．
        if (mChildElementValue != null) {
            mChildElementValue.characters(ch, start, length);
        }
    }

    // ***************************************************************************
    // ルート要素によるデータの保持
    // サブクラス（モデルオブジェクト）に対して保持された要素をもとにデータを取得させる．
    //

    /**
     * ネストの深さを取得します（ルート要素は１）．
     * 
     * @return ネストの深さ
     */
    protected int getNestedElementCount() {
        // Counts the elements opened and not yet closed, so inside the root's startElement it is
        // 1.
        return mElements.size();
    }

    /**
     * 指定したネストの深さの要素ローカル名を取得します．
     * 
     * @param nestIndex
     *            ネストの深さ（ルート要素は０）
     * @return ローカル要素名
     */
    protected String getElementLocalName(int nestIndex) {
        // Index 0 is the root. localName is what the parser reported, which SAX leaves empty when
        // namespace processing is off.
        String elementName = mElements.get(nestIndex);
        return elementName;
    }

    // ***************************************************************************
    // サブクラスでの要素の値を取得するためのmethod．
    // 要素処理の最初でstartElementValue()（もしくはstartChildElement()）を呼び，
    // 要素処理の最後でendElementValue()もしくはendChildElement()を呼び，
    // 値を取得する．
    //

    /**
     * 要素の内容（文字列）を取得するために呼び出し元startElementメソッドの開始時に呼びだして下さい．
     */
    protected void startElementValue() {
        // Starts a fresh buffer, dropping any text collected before.
        mElementValue = new StringBuilder();
    }

    /**
     * 要素が保持していた文字列の値を取得して解放します．
     * 要素終了時（startElementValueを呼び出したときにつけた）に呼びだして下さい．
     * 
     * @return 文字列の値
     */
    protected String endElementValue() {
        // Returns null if startElementValue was not called; resetting the buffer stops later text
        // from being gathered.
        String str = mElementValue == null ? null : mElementValue.toString();
        mElementValue = null;
        return str;
    }

    // ***************************************************************************

    // ***************************************************************************
    // サブクラスでの子要素（モデルクラスオブジェクト）の値を取得するためのmethod．
    // 担当ではない子要素の処理の最初でstartChildElement（DefaultHandler）を呼び，
    // 処理の最後でendChildElement()を呼ぶ．
    // 本メソッドは担当ではない子要素の処理を，DefaultHandlerに委譲する．
    //

    /**
     * 担当ではない子要素（モデルクラスオブジェクト）の処理をDefaultHandlerに委譲する．
     * この呼び出しメソッドはstartElementの最初で実行する．
     * 
     * @param namespaceURI 名前空間
     * @param localName  ローカル名
     * @param qName 修飾名
     * @param atts 属性
     * @param handler 子要素を委譲するハンドラオブジェクト
     * @throws SAXException SAX 解析で発生した一般的なエラー。
     */
    protected void startChildElement(String namespaceURI, String localName, String qName,
            Attributes atts, org.xml.sax.helpers.DefaultHandler handler) throws SAXException {
        // ハンドラのstartElementにつないで解析を任せる．
        if (handler != null) {
            // The handler gets startDocument first, so it treats this subtree as a whole document
            // of its own.
            handler.startDocument();
            handler.startElement(namespaceURI, localName, qName, atts);
        }
        // A null handler turns delegation off.
        mChildElementValue = handler;
    }

    /**
     * 子要素解析処理を終了する．
     * 戻り値として子要素ハンドラから取得したモデルオブジェクトを取得する．
     * 
     * @param namespaceURI 名前空間
     * @param localName ローカル名
     * @param qName 修飾名
     * @throws SAXException SAX 解析で発生した一般的なエラー。
     * @return 子要素に対応関連ネストのモデルオブジェクト．
     */
    protected org.xml.sax.helpers.DefaultHandler endChildElement(String namespaceURI,
            String localName, String qName) throws SAXException {
        // The handler gets the closing tag and endDocument, then delegation stops. The handler is
        // returned so the caller can read its model, or null if none was set.
        DefaultHandler handlingModelObject = mChildElementValue;
        if (handlingModelObject != null) {
            handlingModelObject.endElement(namespaceURI, localName, qName);
            handlingModelObject.endDocument();
        }
        mChildElementValue = null;
        return handlingModelObject;
    }

    // ***************************************************************************

    /**
     * ルート要素の属性による処理を行うメソッド．
     * 
     * @param atts 属性
     */
    protected void loadRootAttributes(Attributes atts) {
        // 実装なし．子クラスが実装する．
    }

    /**
     * 文字列からブール値へ変更します。
     * 
     * @param str
     *            文字列
     * @return ブール値
     */
    public static boolean toBoolean(String str) {
        // Only exact lowercase words count: null, empty, "false" and "0" give false, and "true"
        // and "1" give true. Other text is read as an integer, so "5" or "-2" gives true while
        // "TRUE" or "yes" gives false.
        if (str == null) {
            return false;
        }
        if (str.equals("")) {
            return false;
        }
        if (str.equals("true") || str.equals("1")) {
            return true;
        }
        if (str.equals("false") || str.equals("0")) {
            return false;
        }
        try {
            int index = Integer.parseInt(str);
            if (index != 0) {
                return true;
            }
        } catch (NumberFormatException e) {
            // 数値にならないので無視してfalseへ進む．
        }
        return false;
    }

    /**
     * 文字列からカレンダー（日時）データに変更します．
     * 書式は以下を参考に．
     * <pre>
     * yyyy-MM-dd'T'HH:mm:ss.S
     * yyyy-MM-dd'T'HH:mm:ss
     * yyyy-MM-dd'T'HH:mm
     * yyyy-MM-dd'T'HH
     * yyyy-MM-dd
     * </pre>
     * 上記にあてはまらない場合，nullを返す．
     * 
     * @param text カレンダーにするテキスト
     * @return カレンダーデータ，もしくはnull（変換失敗の場合）
     */
    public static Calendar toCalendar(String text) {
        // タイムゾーン分離（「-」はT以降にある場合のみタイムゾーンの符号とみなす）
        int indexOfPlus = text.lastIndexOf("+");
        // A '-' counts as an offset sign only after the last 'T', so the hyphens of a date-only
        // text are not mistaken for one; a '+' anywhere is taken as the start of the offset.
        int indexOfMinus = text.lastIndexOf("-");
        if (text.lastIndexOf("T") < 0 || indexOfMinus < text.lastIndexOf("T")) {
            indexOfMinus = -1;
        }
        int indexOfZoneStart = Math.max(indexOfPlus, indexOfMinus);
        String timeZoneString = "";
        if (indexOfZoneStart >= 0) {
            timeZoneString = text.substring(indexOfZoneStart);
            text = text.substring(0, indexOfZoneStart);
        }

        // 時刻をDate化する．
        Calendar calendar = null;
        {
            TimeZone timeZone = null;
            if (timeZoneString.length() <= 0) {
                // タイムゾーン指定なければ現在の環境のタイムゾーンで設定する．
                timeZone = TimeZone.getDefault();
            } else {
                // The offset keeps its sign and is prefixed with GMT, e.g. "-05:00" gives the zone
                // GMT-05:00.
                timeZone = TimeZone.getTimeZone("GMT" + timeZoneString);
            }

            // 末尾の「Z」は除去する．
            if (text.endsWith("Z")) {
                // A trailing Z is removed and overrides the zone with GMT.
                text = text.substring(0, text.length() - 1);
                timeZone = TimeZone.getTimeZone("GMT");
            }

            // 秒以下の表示はミリ秒までとする．
            int indexOfSec = text.lastIndexOf('.');
            // Fractions are cut or padded to exactly three digits, so ".123456" becomes ".123" and
            // ".5" becomes ".500", which the S pattern then reads as 500 ms rather than 5.
            if (indexOfSec >= 0 && text.length() > indexOfSec + /*「.***」を考慮*/4) {
                String sec = text.substring(0, indexOfSec + /*「.***」を考慮*/4);
                text = sec;
            }
            while (indexOfSec >= 0 && text.length() < indexOfSec + 4) {
                text = text + "0";
            }

            // フォーマッタのリストを作成
            ArrayList<SimpleDateFormat> dateFormatters = new ArrayList<SimpleDateFormat>();
            // SimpleDateFormat.parse accepts text left over after a match, so the most detailed
            // pattern must come first; if yyyy-MM-dd were tried first, the time part would be
            // silently dropped.
            dateFormatters.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S"));
            dateFormatters.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
            dateFormatters.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"));
            dateFormatters.add(new SimpleDateFormat("yyyy-MM-dd'T'HH"));
            dateFormatters.add(new SimpleDateFormat("yyyy-MM-dd"));
            for (SimpleDateFormat formatter : dateFormatters) {
                try {
                    formatter.setTimeZone(timeZone);
                    Date date = formatter.parse(text);
                    // The calendar uses the same zone as the parse; if no pattern matches, null is
                    // returned.
                    calendar = Calendar.getInstance(timeZone);
                    calendar.setTime(date);
                    break;
                } catch (ParseException e) {
                    // 失敗したのでループで次の書式
                }
            }
        }
        return calendar;
    }


    /**
     * １６進数字文字列から、バイト配列に変換します。
     * @param text １６進数字文字列
     * @return 変換されたバイト列
     * @throws NumberFormatException 変換に問題があった場合
     */
    public static byte[] toByteArrayFromHexString(String text) throws NumberFormatException {
        byte[] bytes = null;
        // Null gives null and an empty string gives an empty array.
        if (text == null) {
            ;
        } else if (text.length() <= 0) {
            bytes = new byte[0];
        } else {
            // ２文字ずつ１バイトに変換する．
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                for (int iContent = 0, length = text.length(); iContent < length; iContent += 2) {
                    // Each pair of characters becomes one byte, e.g. "7f41" gives 127 and 65. An
                    // odd length makes substring overrun, which is reported as
                    // NumberFormatException, and so is any non-hex pair.
                    String hex = text.substring(iContent, iContent + 2);
                    int ret = Integer.parseInt(hex, 16);
                    buf.write(ret);
                }
            } catch (IndexOutOfBoundsException e) {
                throw new NumberFormatException();
            }
            bytes = buf.toByteArray();
        }
        return bytes;
    };


    /**
     * XMLのエスケープ（エンティティ化）を解除して文字列に戻します．
     * <br/>
     * 以下を変換する．
     * <pre>
     * &lt; → 「<」
     * &gt; → 「>」
     * &quot; → 「"」（unescapeQuotがtrueの場合のみ）
     * &amp; → 「&」
     * </pre>
     * 
     * 文字列は処理結果を含むので元のインスタンスと異なる．
     * 
     * @param text エンティティ化文字列をテキストに戻す．
     * @param unescapeQuot &quot;も変換する場合，true
     * @return String
     */
    public static String unescapeXmlString(String text, boolean unescapeQuot) {
        String ret = text;
        if (ret == null) {
            // null → おなじ null
        } else {
            // Only these four entity forms are handled; &apos; and numeric character references
            // stay as they are.
            ret = ret.replace("&lt;", "<").replace("&gt;", ">");
            if (unescapeQuot) {
                ret = ret.replace("&quot;", "\"");
            }
            // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
            ret = ret.replace("&amp;", "&");
        }
        return ret;
    }

}
