/*
 * Holds the settings for wrapping field data in a format file, read from the attributes of the XML
 * root element during SAX parsing. The parser calls startElement for each element. When the root
 * characterWrapSettings element is seen at nesting count 1, loadRootAttributes copies its known
 * attributes into the fields, and the getters then expose them. An attribute that is absent or
 * fails to parse leaves its field at the initial value: 0, false or the empty string. The getters
 * give parsed values only after parsing has passed the root start tag.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// フォーマットファイルのフィールドデータ折り返しの設定ファイルのデータを扱うクラスです。
final class FormatCharacterWrapSettingsFileData extends FileData implements
		Serializable {
	// シリアライズバージョンIDです。
	private static final long serialVersionUID = 4095072914467925666L;

	// ルートの要素名です。
	public static final String ELEMENT_NAME_ROOT = "characterWrapSettings";

	// フィールドの高さの属性名です。
	private static final String ATTRIBUTE_NAME_FIELD_HEIGHT = "fieldHeight";

	// フィールドの幅の属性名です。
	private static final String ATTRIBUTE_NAME_FIELD_WIDTH = "fieldWidth";

	// 文字の高さの属性名です。
	private static final String ATTRIBUTE_NAME_CHARACTER_HEIGHT = "characterHeight";

	// 文字の幅の属性名です。
	private static final String ATTRIBUTE_NAME_CHARACTER_WIDTH = "characterWidth";

	// 水平変位の属性名です。
	private static final String ATTRIBUTE_NAME_HORIZONTAL_DISPLACEMENT = "horizontalDisplacement";

	// 垂直変位の属性名です。
	private static final String ATTRIBUTE_NAME_VERTICAL_DISPLACEMENT = "verticalDisplacement";

	// 垂直方向かどかの属性名です。
	private static final String ATTRIBUTE_NAME_VERTICAL = "vertical";

	// 文字のピッチの属性名です。
	private static final String ATTRIBUTE_NAME_CHARACTER_PITCH = "characterPitch";

	// 改行の行ピッチの属性名です。
	private static final String ATTRIBUTE_NAME_LINE_FEED_PITCH = "lineFeedPitch";

	// 改行文字列の属性名です。
	private static final String ATTRIBUTE_NAME_LINE_FEED_STRING = "lineFeedString";

	// フィールドの高さです。
	private int mFieldHeight = 0;

	// フィールドの幅です。
	private int mFieldWidth = 0;

	// 文字の高さです。
	private int mCharacterHeight = 0;

	// 文字の幅です。
	private int mCharacterWidth = 0;

	// 桁方向の変位です。
	private int mHorizontalDisplacement = 0;

	// 行方向の変位です。
	private int mVerticalDisplacement = 0;

	// 垂直方向かどかです。
	private boolean mVertical = false;

	// 文字のピッチです。
	private int mCharacterPitch = 0;

	// 改行の行ピッチです。
	private int mLineFeedPitch = 0;

	// 改行文字列です。
	private String mLineFeedString = "";

	// コンストラクタです。
	public FormatCharacterWrapSettingsFileData() {
		super();
	}

	// ====================================================================
	// パーサのイベントハンドラ (overrides FileData)
	// ====================================================================
	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {
		// The superclass handler runs before the nesting check, so any count it keeps is up to
		// date when the check reads it.
		super.startElement(uri, localName, qname, attributes);
		// Both tests are needed: a characterWrapSettings element nested deeper (count 2 or more)
		// is skipped, and a root with another name loads nothing, leaving every field at its
		// default.
		if (getNestedElementCount() == 1 && localName.equals(ELEMENT_NAME_ROOT)) {
			loadRootAttributes(attributes);
		}
	}

	// ====================================================================
	// データ参照メソッド
	// ====================================================================
	// フィールドの高さを戻します。
	// 戻り値 フィールドの高さです。
	public int getFieldHeight() {
		// Returns 0 if the root lacked fieldHeight or its value was not an integer.
		return mFieldHeight;
	}

	// フィールドの幅を戻します。
	// 戻り値 フィールドの幅です。
	public int getFieldWidth() {
		return mFieldWidth;
	}

	// 文字の高さを戻します。
	// 戻り値 文字の高さです。
	public int getCharacterHeight() {
		return mCharacterHeight;
	}

	// 文字の幅を戻します。
	// 戻り値 文字の幅です。
	public int getCharacterWidth() {
		return mCharacterWidth;
	}

	// 桁方向の変位を戻します。
	// 戻り値 桁方向の変位です。
	public int getHorizontalDisplacement() {
		return mHorizontalDisplacement;
	}

	// 行方向の変位を戻します。
	// 戻り値 行方向の変位です。
	public int getVerticalDisplacement() {
		return mVerticalDisplacement;
	}

	// 垂直方向かどかを戻します。
	// 戻り値 垂直方向かどかです。
	public boolean getVertical() {
		return mVertical;
	}

	// 文字のピッチを戻します。
	// 戻り値 文字のピッチです。
	public int getCharacterPitch() {
		// Returns 0 when characterPitch was absent or not a valid integer.
		return mCharacterPitch;
	}

	// 改行の行ピッチを戻します。
	// 戻り値 改行の行ピッチです。
	public int getLineFeedPitch() {
		return mLineFeedPitch;
	}

	// 改行文字列を戻します。
	// 戻り値 改行文字列です。
	public String getLineFeedString() {
		// Returns the raw attribute text unparsed, or the empty string when the attribute was
		// absent.
		return mLineFeedString;
	}

	// ====================================================================
	// XMLのルートの属性をロードします。
	// 引数 attributes 属性リストです。
	// ====================================================================
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// Base-class attributes are handled first. The loop then checks each attribute's local
		// name against this class's names and ignores any name it does not recognise.
		super.loadRootAttributes(attributes);
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			String localName = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// Each numeric value goes through Integer.parseInt, and the catch is empty, so on
			// NumberFormatException the field keeps its earlier value. For example,
			// fieldHeight="12px", " 12" or "3000000000" (past int range) all leave mFieldHeight at
			// 0. "-4" is accepted as -4, with no range check.
			if (localName.equals(ATTRIBUTE_NAME_FIELD_HEIGHT)) {
				try {
					mFieldHeight = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_FIELD_WIDTH)) {
				try {
					mFieldWidth = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_CHARACTER_HEIGHT)) {
				try {
					mCharacterHeight = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_CHARACTER_WIDTH)) {
				try {
					mCharacterWidth = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_HORIZONTAL_DISPLACEMENT)) {
				try {
					mHorizontalDisplacement = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_VERTICAL_DISPLACEMENT)) {
				try {
					mVerticalDisplacement = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_VERTICAL)) {
				// Unlike the numeric attributes, vertical is converted by the inherited toBoolean
				// rather than parseInt, so no exception is caught here.
				mVertical = toBoolean(value);
			} else if (localName.equals(ATTRIBUTE_NAME_CHARACTER_PITCH)) {
				try {
					mCharacterPitch = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_LINE_FEED_PITCH)) {
				try {
					mLineFeedPitch = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals(ATTRIBUTE_NAME_LINE_FEED_STRING)) {
				// Stored as given, with no trimming or parsing. An empty attribute yields the
				// empty string, which is the same as the default.
				mLineFeedString = value;
			}
		}
	}
}
