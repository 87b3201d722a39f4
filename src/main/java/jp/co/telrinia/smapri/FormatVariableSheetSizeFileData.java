/*
 * Reads the substitution string, unit and length attributes of a root element whose name the
 * caller passes to the constructor. Attributes are taken only from the start tag at nesting depth
 * 1, and only when its local name matches. Unit and substitution string are kept as the raw
 * attribute text with no checking.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 可変用紙サイズファイルデータクラス
 * 
 *
 */
public class FormatVariableSheetSizeFileData extends FileData implements Serializable {
	/** 代入文字列属性名 */
	private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
	/** 単位属性名 */
	private static final String ATTRIBUTE_NAME_UNIT = "unit";
	/** 長さ属性名 */
	private static final String ATTRIBUTE_NAME_LENGTH = "length";
	/** このオブジェクトのシリアル番号 */
	private static final long serialVersionUID = -8957516292175453746L;
	/** ルート要素の名前 */
	private String mRootElementName;
	/** 代入文字列 */
	private String mSubstitutionString;
	/** 単位 */
	private String mUnit;
	/** 長さ */
	private int mLength;

	/**
	 * 可変用紙サイズファイルデータクラスのコンストラクタ
	 * @param rootElementName ルート要素の名前
	 */
	public FormatVariableSheetSizeFileData(String rootElementName) {
		// Fields start as two empty strings and length 0, which are the values returned when the
		// matching attribute is missing.
		mRootElementName = rootElementName;
		mSubstitutionString = "";
		mUnit = "";
		mLength = 0;
	}

	/* (非 Javadoc)
	 * 開始要素処理
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if ((getNestedElementCount() == 1) && (localName.equals(mRootElementName))) {
			//ルート要素開始
			loadRootAttributes(attributes);
		}
	}

	/**
	 * 代入文字列を取得する。
	 * @return 代入文字列
	 */
	public String getSubstitutionString() {
		return mSubstitutionString;
	}

	/**
	 * 単位を取得する。
	 * @return 単位
	 */
	public String getUnit() {
		return mUnit;
	}

	/**
	 * 長さを取得する。
	 * @return 長さ
	 */
	public int getLength() {
		return mLength;
	}

	/**
	 * ルート要素の属性を読み込む。
	 * @param attributes 属性
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int count = attributes.getLength();
		for (int i = 0; i < count; ++i) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// Names are compared case-sensitively against the local name; other attributes are
			// ignored.
			if (name.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) {
				//代入文字列
				mSubstitutionString = value;
			} else if (name.equals(ATTRIBUTE_NAME_UNIT)) {
				//単位
				mUnit = value;
			} else if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				//長さ
				try {
					// A length that Integer.parseInt rejects, such as "1.5", is ignored, leaving
					// the previous value.
					mLength = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
				}
			}
		}
	}
}
