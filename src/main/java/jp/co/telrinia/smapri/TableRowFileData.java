/*
 * Collects one table row from XML as SAX events arrive. Attributes of the row element go to
 * loadRootAttributes, and the text of its registrationNumber, value and graphicFileName children
 * becomes the three fields that the getters return. Both handlers depend on the nesting depth and
 * element names that FileData keeps. startElement calls the superclass first, so depth 1 is the
 * row itself. endElement checks the depth before calling the superclass, so the child being closed
 * still counts as depth 2.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * テーブル行部分XMLデータを扱うクラスです。
 * 
 * 
 */
final class TableRowFileData extends FileData implements Serializable {

	/** シリアルUID */
	private static final long serialVersionUID = 4177619492460074510L;

	/** ルート要素のローカル名 */
	public static final String ELEMENT_NAME_ROOT = "row";

	/** 登録番号要素のローカル名 */
	private static final String ELEMENT_NAME_REGISTRATION_NUMBER = "registrationNumber";

	/** 値要素のローカル名 */
	private static final String ELEMENT_NAME_VALUE = "value";

	/** 画像ファイル名要素のローカル名 */
	private static final String ELEMENT_NAME_GRAPHIC_FILE_NAME = "graphicFileName";

	/** 登録番号 */
	private int mRegistrationNumber = 0;

	/** 値 */
	private String mValue = "";

	/** 画像ファイル名 */
	private String mGraphicFileName = "";

	/**
	 * コンストラクタ
	 */
	public TableRowFileData() {
	}

	@Override
	public void startElement(final String namespaceUri, final String localName,
			final String rawName, final Attributes attributes) throws SAXException {
		super.startElement(namespaceUri, localName, rawName, attributes);
		// Depth 1 is a row element at the root. Depth 2 is a direct child, and it is recognized
		// only when the element name at index 0 is row, so deeper or unrelated elements are
		// ignored.
		int nestedCount = getNestedElementCount();
		if (nestedCount == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// テーブル行部分の要素であれば属性を読み込む
				loadRootAttributes(attributes);
			}
		} else if (nestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_REGISTRATION_NUMBER)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_NAME_VALUE)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_NAME_GRAPHIC_FILE_NAME)) {
					startElementValue();
				}
			}
		}
	}

	@Override
	public void endElement(final String namespaceUri, final String localName,
			final String rawName) throws SAXException {
		if (getNestedElementCount() == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_REGISTRATION_NUMBER)) {
					String str = endElementValue();
					// Text that is not a plain decimal int, such as an empty element or "12a",
					// throws NumberFormatException here and is dropped. The field then keeps its
					// earlier value, which is 0 unless an earlier registrationNumber set it.
					try {
						mRegistrationNumber = Integer.parseInt(str);
					} catch (NumberFormatException e) {
					}
				} else if (localName.equals(ELEMENT_NAME_VALUE)) {
					mValue = endElementValue();
				} else if (localName.equals(ELEMENT_NAME_GRAPHIC_FILE_NAME)) {
					mGraphicFileName = endElementValue();
				}
			}
		}
		super.endElement(namespaceUri, localName, rawName);
	}

	/**
	 * 登録番号を返します。
	 *
	 * @return 登録番号
	 */
	public int getRegistrationNumber() {
		return mRegistrationNumber;
	}

	/**
	 * 値を返します。
	 *
	 * @return 値
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * 画像ファイル名を返します。
	 *
	 * @return 画像ファイル名
	 */
	public String getGraphicFileName() {
		return mGraphicFileName;
	}

}
