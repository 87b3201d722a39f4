/*
 * Holds one position correction element read through SAX events: a substitution string and minimum
 * and maximum correction values. These come from the attributes of the element whose local name
 * was given to the constructor. startElement loads them only for the outermost element handed to
 * this object, and only when its name matches. Otherwise the defaults, an empty string and 0 and
 * 0, stay in place.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 位置ずれ補正情報保持用のファイルデータ。
 */
final class FormatPositionCorrectionFileData extends FileData implements Serializable {
	private static final long serialVersionUID = 2915598655714079896L;
	private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
	private static final String ATTRIBUTE_NAME_MIN_VALUE = "minValue";
	private static final String ATTRIBUTE_NAME_MAX_VALUE = "maxValue";
	/**
	 * Only an outermost element with this local name has its attributes read, and any other name
	 * at that depth is ignored.
	 */
	private String mRootElementName; ///< ルートタグの名前
	private String mSubstitutionString; ///< 位置ずれ補正値を文字列にしたもの。
	private int mMinValue; ///< 補正値の最小値。
	private int mMaxValue; ///< 補正値の最大値。

	/**
	 * コンストラクタ。
	 * @param rootElementName 親タグ名。
	 */
	public FormatPositionCorrectionFileData(final String rootElementName) {
		super();
		mRootElementName = rootElementName;
		mSubstitutionString = "";
		mMinValue = 0;
		mMaxValue = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		super.startElement(uri, localName, qName, attrs);
		// Depth is checked after super.startElement has handled the element, so nested elements
		// inside the correction element are never read here.
		if (getNestedElementCount() == 1) {
			if (localName.equals(mRootElementName)) {
				loadRootAttributes(attrs);
			}
		}
	}

	/**
	 * 位置ずれ補正値を文字列にしたものを返す。
	 * @return 位置ずれ補正値を文字列にしたもの。
	 */
	public String getSubstitutionString() {
		return mSubstitutionString;
	}
	
	/**
	 * 補正値の最小値を返す。
	 * @return 補正値の最小値。
	 */
	public int getMinValue() {
		return mMinValue;
	}
	
	/**
	 * 補正値の最大値を返す。
	 * @return 補正値の最大値。
	 */
	public int getMaxValue() {
		return mMaxValue;
	}

	/**
	 * 親タグ Attributes の属性値をメンバへ読み込む。
	 * @param attrs 親タグ Attributes。
	 */
	protected void loadRootAttributes(Attributes attrs) {
		// The base class reads its own root attributes first, and names not matched in the chain
		// below are skipped.
		super.loadRootAttributes(attrs);
		int attrsLength = attrs.getLength();
		for (int i = 0; i < attrsLength; i++) {
			String attrName = attrs.getLocalName(i);
			String attrValue = attrs.getValue(i);
			if (attrName.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) {
				mSubstitutionString = attrValue;
			} else if (attrName.equals(ATTRIBUTE_NAME_MIN_VALUE)) {
				try {
					// Example: minValue="-3" gives -3, while "abc" or a value outside int range
					// throws NumberFormatException and the previous value, 0 by default, is kept.
					// The minimum and maximum are stored as given, without comparing them.
					mMinValue = Integer.parseInt(attrValue);
				} catch (NumberFormatException e) {
					// 数値でない場合は現在の値のままとする
				}
			} else if (attrName.equals(ATTRIBUTE_NAME_MAX_VALUE)) {
				try {
					mMaxValue = Integer.parseInt(attrValue);
				} catch (NumberFormatException e) {
					// 数値でない場合は現在の値のままとする
				}
			}
		}
	}
}
