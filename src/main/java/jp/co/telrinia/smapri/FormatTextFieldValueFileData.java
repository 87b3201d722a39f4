/*
 * Parses the root element named textFieldValue from SAX events, reading its length, filling and
 * quantity attributes and collecting up to one each of three nested settings objects. startElement
 * first lets the base class record the element, then acts on the resulting depth. At depth 1 it
 * reads the root attributes; at depth 2 under the root it creates a child data object and passes
 * it to startChildElement. endElement catches the same depth-2 names before calling the base class
 * and stores what endChildElement returns in the matching field. Child objects stay null when
 * their element is absent.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットテキストフィールド値ファイルデータクラス
 * 
 *
 */
final class FormatTextFieldValueFileData extends FormatFieldValueFileData {
	/** ファイル生成に使用するルート要素の名前 */
	public static final String ELEMENT_NAME_ROOT = "textFieldValue";
	/** 長さ属性名 */
	private static final String ATTRIBUTE_NAME_LENGTH = "length";
	/** 充填属性名 */
	private static final String ATTRIBUTE_NAME_FILLING = "filling";
	/** 数値属性名 */
	private static final String ATTRIBUTE_NAME_QUANTITY = "quantity";
	/** このオブジェクトのシリアル番号 */
	private static final long serialVersionUID = 5588088709721188946L;
	/** 長さ */
	private int mLength = 0;
	/** 充填 */
	private String mFilling = "";
	/** 値(true:数値、false:文字列) */
	private boolean mIsQuantity = false;
	/** シーケンスフィールド値 */
	private FormatSequenceFieldValueFileData mSequenceFieldValue = null;
	/** 文字折り返し設定 */
	private FormatCharacterWrapSettingsFileData mCharacterWrapSettings = null;
	/** フォント描画設定 */
	private FormatFontDrawingSettingsFileData mFontDrawingSettings = null;

	/**
	 * フォーマットテキストフィールド値ファイルデータクラスのコンストラクタ
	 */
	public FormatTextFieldValueFileData() {
		super();
	}

	/* (非 Javadoc)
	 * 開始要素処理
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		// The base call must run first, because the depth checks below rely on the count already
		// including this element: the root is seen at depth 1 and its direct children at depth 2.
		super.startElement(uri, localName, qName, attributes);
		int nestedElementCount = getNestedElementCount();
		if (nestedElementCount == 1) {
			//ルート要素開始
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if ((nestedElementCount == 2) && getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
			if (localName.equals("sequenceFieldValue")) {
				//シーケンスフィールド値
				FormatSequenceFieldValueFileData sequenceFieldValue = new FormatSequenceFieldValueFileData();
				startChildElement(uri, localName, qName, attributes, sequenceFieldValue);
			} else if (localName.equals("characterWrapSettings")) {
				//文字折り返し設定
				FormatCharacterWrapSettingsFileData characterWrapSettings = new FormatCharacterWrapSettingsFileData();
				startChildElement(uri, localName, qName, attributes, characterWrapSettings);
			} else if (localName.equals("fontDrawingSettings")) {
				//フォント描画設定
				FormatFontDrawingSettingsFileData fontDrawingSettings = new FormatFontDrawingSettingsFileData();
				startChildElement(uri, localName, qName, attributes, fontDrawingSettings);
			}
		}
	}

	/* (非 Javadoc)
	 * 終了要素処理
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// This check runs before super.endElement so the depth still equals the value startElement
		// saw for the same child. Each name here must match a branch in startElement, since the
		// object returned by endChildElement is cast to the type created there.
		if ((getNestedElementCount() == 2) && getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
			// A repeated child element replaces the object stored from an earlier one.
			if (localName.equals("sequenceFieldValue")) {
				//シーケンスフィールド値
				mSequenceFieldValue = (FormatSequenceFieldValueFileData)endChildElement(uri, localName, qName);
			} else if (localName.equals("characterWrapSettings")) {
				//文字折り返し設定
				mCharacterWrapSettings = (FormatCharacterWrapSettingsFileData)endChildElement(uri, localName, qName);
			} else if (localName.equals("fontDrawingSettings")) {
				//フォント描画設定
				mFontDrawingSettings = (FormatFontDrawingSettingsFileData)endChildElement(uri, localName, qName);
			}
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * 長さを取得する。
	 * @return 長さ
	 */
	public int getLength() {
		return mLength;
	}

	/**
	 * 充填を取得する。
	 * @return 充填
	 */
	public String getFilling() {
		return mFilling;
	}

	/**
	 * 値(true:数値、false:文字列)を取得する。
	 * @return 値(true:数値、false:文字列)
	 */
	public boolean isQuantity() {
		return mIsQuantity;
	}

	/**
	 * シーケンスフィールド値を取得する。
	 * @return シーケンスフィールド値
	 */
	public FormatSequenceFieldValueFileData getSequenceFieldValue() {
		return mSequenceFieldValue;
	}

	/**
	 * 文字折り返し設定を取得する。
	 * @return 文字折り返し設定
	 */
	public FormatCharacterWrapSettingsFileData getCharacterWrapSettings() {
		return mCharacterWrapSettings;
	}

	/**
	 * フォント描画設定を取得する。
	 * @return フォント描画設定
	 */
	public FormatFontDrawingSettingsFileData getFontDrawingSettings() {
		return mFontDrawingSettings;
	}

	/**
	 * ルート要素の属性を読み込む。
	 * @param attributes 属性
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// Attributes are matched case-sensitively by local name, and any other attribute is
		// ignored.
		super.loadRootAttributes(attributes);
		int count = attributes.getLength();
		for (int i = 0; i < count; ++i) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				//長さ
				try {
					// A value Integer.parseInt rejects throws NumberFormatException, which is
					// swallowed, so mLength keeps its prior value, 0 for a new object; for example
					// length="12a" leaves 0.
					mLength = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_FILLING)) {
				//充填
				mFilling = value;
			} else if (name.equals(ATTRIBUTE_NAME_QUANTITY)) {
				//値(true:数値、false:文字列)
				mIsQuantity = FileData.toBoolean(value);
			}
		}
	}
}
