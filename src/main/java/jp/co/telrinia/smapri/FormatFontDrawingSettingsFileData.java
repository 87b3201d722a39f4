/*
 * Reads the font drawing settings of a format field from an XML document through SAX callbacks and
 * keeps them as read-only values. startElement first lets FileData record the element nesting,
 * then hands the attributes to loadRootAttributes, but only for the root element at depth one.
 * That method lets the base class read its own root attributes, then matches each attribute by
 * local name against the constants below. It stores numbers, flags and strings in the fields the
 * getters return, and a value that is missing or fails to parse leaves its field at the initial
 * value.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォント描画設定ファイルデータクラス。<br>
 */
final class FormatFontDrawingSettingsFileData extends FileData implements Serializable {

	// Serializableに渡すためのID
	private static final long serialVersionUID = -88550087853352655L;

	/** ルートエレメント名。 */
	public static final String ELEMENT_NAME_ROOT = "fontDrawingSettings";
	
	/**
	 * Integer settings start at 0 and keep that value when their attribute is absent or is not a
	 * valid decimal integer, so a stored 0 cannot be told apart from an unparsable value.
	 */
	private int mFontIdNumber = 0;
	private int mFieldHeight  = 0;
	private int mFieldWidth   = 0;
	private int mFontHeight   = 0;
	/**
	 * NaN marks a width scale factor that was never read successfully; callers can test for it
	 * with Float.isNaN.
	 */
	private float mFontWidthScaleFactor = Float.NaN;
	/**
	 * Flags start false and change only when their attribute is present, taking whatever the
	 * inherited toBoolean returns for the text.
	 */
	private boolean mUnderline = false;
	private boolean mStrikethrough = false;
	private int mCharacterPitch = 0;
	private int mLineFeedPitch  = 0;
	private boolean mCharacterWrap = false;
	private int mMaxByteCountPerLine = 0; 
	/**
	 * String settings start empty rather than null and take the attribute text unchanged, with no
	 * trimming or checking.
	 */
	private String mLineFeedString = "";
	private String mLineFeedableCharacters = "";
	private String mHorizontalAlignment = "";
	private String mVerticalAlignment   = "";
	

	
	/**　ルート属性名：フォントIDナンバー */
	private static final String ATTRIBUTE_NAME_FONT_ID_NUMBER = "fontIdNumber";
	
	/**　ルート属性名：フィールド高さ */
	private static final String ATTRIBUTE_NAME_FIELD_HEIGHT = "fieldHeight";
	
	/** ルート属性名：フィールド幅 */
	private static final String ATTRIBUTE_NAME_FIELD_WIDTH = "fieldWidth";
	
	/** ルート属性名：フォント高さ */
	private static final String ATTRIBUTE_NAME_FONT_HEIGHT = "fontHeight";

	/** ルート属性名：フォント幅拡大率 */
	private static final String ATTRIBUTE_NAME_FONT_WIDTH_SCALE_FACTOR = "fontWidthScaleFactor";

	/** ルート属性名：下線 */
	private static final String ATTRIBUTE_NAME_UNDERLINE = "underline";

	/** ルート属性名：取消線 */
	private static final String ATTRIBUTE_NAME_STRIKETHROUGH = "strikethrough";

	/** ルート属性名：文字間のピッチ */
	private static final String ATTRIBUTE_NAME_CHARACTER_PITCH = "characterPitch";
	
	/** ルート属性名：改行ピッチ */
	private static final String ATTRIBUTE_NAME_LINE_FEED_PITCH = "lineFeedPitch";
	
	/** ルート属性名：文字単位の折り返し */
	private static final String ATTRIBUTE_NAME_CHARACTER_WRAP = "characterWrap";
	
	/** ルート属性名：最大バイト数(行あたり) */
	private static final String ATTRIBUTE_NAME_MAX_BYTE_COUNT_PER_LINE = "maxByteCountPerLine";
	
	/** ルート属性名：改行文字列*/
	private static final String ATTRIBUTE_NAME_LINE_FEED_STRING = "lineFeedString";

	/** ルート属性名：改行可能な文字 */
	private static final String ATTRIBUTE_NAME_LINE_FEEDABLE_CHARACTERS = "lineFeedableCharacters";

	/** ルート属性名：水平方向の位置合わせ */
	private static final String ATTRIBUTE_NAME_HORIZONTAL_ALIGNMENT = "horizontalAlignment";

	/** ルート属性名：垂直方向の位置合わせ */
	private static final String ATTRIBUTE_NAME_VERTICAL_ALIGNMENT = "verticalAlignment";


	/**
	 * フォント描画設定ファイルデータクラスの新しいインスタンスを初期化します。
	 */
	public FormatFontDrawingSettingsFileData() {
	}

    public int getFontIdNumber() {
        return mFontIdNumber;
    }
    
	public int getFieldHeight() {
		return mFieldHeight;
	}

	public int getFieldWidth() {
		return mFieldWidth;
	}

	public int getFontHeight() {
		return mFontHeight;
	}

	public float getFontWidthScaleFactor() {
		return mFontWidthScaleFactor;
	}

    public boolean getUnderline() {
    	return mUnderline;
    }

    public boolean getStrikethrough() {
    	return mStrikethrough;
    }
    
    public int getCharacterPitch() {
    	return mCharacterPitch;
    }
    
    public int getLineFeedPitch() {
    	return mLineFeedPitch;
    }
    
    public boolean getCharacterWrap() {
    	return mCharacterWrap;
    }
    
    public int getMaxByteCountPerLine() {
    	return mMaxByteCountPerLine;
    }
    
    public String getLineFeedString() {
    	return mLineFeedString;
    }

	public String getLineFeedableCharacters() {
		return mLineFeedableCharacters;
	}

	public String getHorizontalAlignment() {
		return mHorizontalAlignment;
	}

	public String getVerticalAlignment() {
		return mVerticalAlignment;
	}

    /**
     * SAXコンテントハンドラが、エレメントの開始を受け取ります。
     * @throws SAXException 
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
	    // 入れ子になったエレメント情報を書きこみます。
    	super.startElement(uri, localName, qName, atts);
	
	    // ルートエレメント情報を読み込みます。
	    if (getNestedElementCount() == 1) {
	    	// The depth is read after super.startElement, so the root element itself counts as 1;
	    	// a root with another local name is ignored, as is every deeper element.
	    	if (localName.equals(ELEMENT_NAME_ROOT)) {
	    		loadRootAttributes(atts);
	    	}
	    }
	}

	/**
     * XMLルートエレメントの属性を読み込みます。<br>
     * 値が不正な場合は既定値が適用されます。 
     * @param atts XMLルートエレメントの属性。
	 */
	@Override
	protected void loadRootAttributes(Attributes atts) {
		// Runs before the loop so the base class reads the root attributes it knows; the chain
		// below simply skips names it does not list.
		super.loadRootAttributes(atts);

		// 属性の配列に繰り返し処理を行います。
		int length = atts.getLength();
		// Attributes are matched one at a time by local name; well-formed XML never repeats an
		// attribute within one element, so each field is assigned at most once per root.
		for (int i = 0; i < length; i++) {
			// ローカル名を取得します。
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);
	    
			int intValue = 0;
			boolean boolValue = false;
			
			// フォントIDナンバー
			if (name.equals(ATTRIBUTE_NAME_FONT_ID_NUMBER)) {
				try {
					// Parsing into a local before the assignment means a value such as "12px"
					// throws before the field is touched, so the field keeps its previous value.
					intValue = Integer.parseInt(value);
					mFontIdNumber = intValue;
				} catch (NumberFormatException ex) {}
			// フィールド高さ
			} else if (name.equals(ATTRIBUTE_NAME_FIELD_HEIGHT)) {
				try {
					intValue = Integer.parseInt(value);
					mFieldHeight = intValue;
				} catch (NumberFormatException ex) {}
			// フィールド幅
			} else if (name.equals(ATTRIBUTE_NAME_FIELD_WIDTH)) {
				try {
					intValue = Integer.parseInt(value);
					mFieldWidth = intValue;
				} catch (NumberFormatException ex) {}
			// フォント高さ
			} else if (name.equals(ATTRIBUTE_NAME_FONT_HEIGHT)) {
				try {
					intValue = Integer.parseInt(value);
					mFontHeight = intValue;
				} catch (NumberFormatException ex) {}
			// フォント幅拡大率
			} else if (name.equals(ATTRIBUTE_NAME_FONT_WIDTH_SCALE_FACTOR)) {
				try {
					// Float.parseFloat accepts forms such as "1.5", "2e0" or "NaN"; text it
					// rejects leaves the factor at NaN.
					float floatValue = Float.parseFloat(value);
					mFontWidthScaleFactor = floatValue;
				} catch (NumberFormatException ex) {}
			// 下線
			} else if (name.equals(ATTRIBUTE_NAME_UNDERLINE)) {
				// Unlike the numeric cases, the flags are read through the inherited toBoolean
				// with no try block around it.
				boolValue = toBoolean(value);
				mUnderline = boolValue;
			// 取り消し線
			} else if (name.equals(ATTRIBUTE_NAME_STRIKETHROUGH)) {
				boolValue = toBoolean(value);
				mStrikethrough = boolValue;
			// 文字間のピッチ
			} else if (name.equals(ATTRIBUTE_NAME_CHARACTER_PITCH)) {
				try {
					intValue = Integer.parseInt(value);
					mCharacterPitch = intValue;
				} catch (NumberFormatException ex) {}
			// 改行ピッチ
			} else if (name.equals(ATTRIBUTE_NAME_LINE_FEED_PITCH)) {
				try {
					intValue = Integer.parseInt(value);
					mLineFeedPitch = intValue;
				} catch (NumberFormatException ex) {}
			// 文字単位の折り返し
			} else if (name.equals(ATTRIBUTE_NAME_CHARACTER_WRAP)) {
				boolValue = toBoolean(value);
				mCharacterWrap = boolValue;
			// 1行の最大バイト数
			} else if (name.equals(ATTRIBUTE_NAME_MAX_BYTE_COUNT_PER_LINE)) {
				try {
					intValue = Integer.parseInt(value);
					mMaxByteCountPerLine = intValue;
				} catch (NumberFormatException ex) {}
			// 改行文字列
			} else if (name.equals(ATTRIBUTE_NAME_LINE_FEED_STRING)) {
				// The value is taken as written. XML attribute normalisation turns a literal line
				// break into a space, so a line feed here has to be written as a character
				// reference such as &#10;.
				mLineFeedString = value;
			// 改行可能な文字
			} else if (name.equals(ATTRIBUTE_NAME_LINE_FEEDABLE_CHARACTERS)) {
				// These strings are stored exactly as given, so an empty attribute yields the same
				// empty string as a missing one.
				mLineFeedableCharacters = value;
				// 水平方向の位置合わせ
			} else if (name.equals(ATTRIBUTE_NAME_HORIZONTAL_ALIGNMENT)) {
				mHorizontalAlignment = value;
				// 垂直方向の位置合わせ
			} else if (name.equals(ATTRIBUTE_NAME_VERTICAL_ALIGNMENT)) {
				mVerticalAlignment = value;
			}
		}
	}
}
// EOF
