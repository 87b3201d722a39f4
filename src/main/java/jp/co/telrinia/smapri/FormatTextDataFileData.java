/*
 * Reads a textData XML element through SAX callbacks, keeping its type attribute and the text it
 * contains. When the root opens at depth 1, its attributes are read and text capture starts. When
 * it closes at depth 1, the captured text is stored, so only the outermost textData element is
 * handled here.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * テキストデータ書式設定転送用クラス
 */
final class FormatTextDataFileData extends FormatPrintItemFileData implements Serializable {
	private static final long serialVersionUID = -2144448653196650631L;

	/****************************************************************************/
	/* テキストデータの定数                                                     */
	/****************************************************************************/

	// データ要素
	public static final String ELEMENT_NAME_ROOT = "textData";

	// 属性
	private static final String ATTRIBUTE_NAME_TYPE = "type";

	/****************************************************************************/
	/* テキストデータのフィールド                                               */
	/****************************************************************************/

	private String mType;
	/**
	 * Stays empty until the root element closes.
	 */
	private String mTextData;

	/****************************************************************************/
	/* テキストデータ書式設定機能部分                                           */
	/****************************************************************************/

	/**
	 * コンストラクタ
	 */
	public FormatTextDataFileData() {
		mType = "";
		mTextData = "";
	}

	@Override
	public void startElement(
			String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Depth is read after super.startElement, so 1 means the element being opened is the
		// outermost one; deeper elements get no handling in this class.
		int count = getNestedElementCount();
		if (count == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT) == true) {
				// ルート要素の開始
				loadRootAttributes(attributes);
				// 要素値読み込み開始
				startElementValue();
			}
		}
		return;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Read before super.endElement, so the closing root still counts as depth 1 and
		// endElementValue pairs with the startElementValue call made when the root opened.
		int count = getNestedElementCount();
		if (count == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT) == true) {
				// ルート要素の終了
				mTextData = endElementValue();
			}
		}
		super.endElement(uri, localName, qName);
	}

	/****************************************************************************/
	/* 「TextData」要素のゲッタ／セッタ                                                 */
	/****************************************************************************/

	/**
	 * 種別
	 */
	public String getType() {
		return mType;
	}

	/**
	 * テキストデータ
	 */
	public String getTextData() {
		return mTextData;
	}

	/****************************************************************************/
	/* 各属性読み込み                                                           */
	/****************************************************************************/

	/**
	 * ルート要素の属性読み込み
	 * @param attributes 属性リスト
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			// Only type is kept by this loop; every other root attribute is skipped here.
			if (attributeName.equals(ATTRIBUTE_NAME_TYPE)) {
				mType = attributeValue;
			}
		}
	}
}
