/*
 * Reads the position, substitution string and length attributes of one root element whose name is
 * supplied at construction, so the same class serves whichever element name its parent passes in.
 * Only the start tag of that root at depth 1 is examined. Nested elements add no data, and values
 * keep their constructor defaults when attributes are absent.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 可変垂直位置ファイルデータクラス
 * 
 *
 */
public class FormatVariablePositionFileData extends FileData implements Serializable {
	/** 位置属性名 */
	private static final String ATTRIBUTE_NAME_POSITION = "position";
	/** 代入文字列属性名 */
	private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
	/** 長さ属性名 */
	private static final String ATTRIBUTE_NAME_LENGTH = "length";
	/** このオブジェクトのシリアル番号 */
	private static final long serialVersionUID = 6595991727226154872L;
	/** ルート要素の名前 */
	private String mRootElementName;
	/** 位置 */
	private int mPosition;
	/** 代入文字列 */
	private String mSubstitutionString;
	/** 長さ */
	private int mLength;

	/**
	 * 可変垂直位置ファイルデータクラスのコンストラクタ
	 * @param rootElementName ルート要素の名前
	 */
	public FormatVariablePositionFileData(String rootElementName) {
		// These defaults mean an element without attributes yields position 0, an empty
		// substitution string and length 0.
		mRootElementName = rootElementName;
		mPosition = 0;
		mSubstitutionString = "";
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
		// The comparison uses the local name, so a root element with a different name leaves every
		// value at its default.
		if ((getNestedElementCount() == 1) && (localName.equals(mRootElementName))) {
			//ルート要素開始
			loadRootAttributes(attributes);
		}
	}

	/**
	 * 位置を取得する。
	 * @return 位置
	 */
	public int getPosition() {
		return mPosition;
	}

	/**
	 * 代入文字列を取得する。
	 * @return 代入文字列
	 */
	public String getSubstitutionString() {
		return mSubstitutionString;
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
			// Names are compared case-sensitively; attributes with other names are ignored.
			if (name.equals(ATTRIBUTE_NAME_POSITION)) {
				//位置
				try {
					// Unparsable numbers are ignored and the previous value stays; position="x"
					// leaves 0.
					mPosition = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) {
				//代入文字列
				mSubstitutionString = value;
			} else if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				//長さ
				try {
					// Same rule as position: a length such as "abc" is dropped and the earlier
					// value remains.
					mLength = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
				}
			}
		}
	}
}
