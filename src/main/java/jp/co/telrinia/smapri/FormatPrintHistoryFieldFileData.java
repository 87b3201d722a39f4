/*
 * Holds one printHistoryField definition read through SAX events. When a printHistoryField element
 * is met at depth 1, its attributes are parsed into three integers exposed through getters. Other
 * elements go only to the base handler. FormatPrintHistoryFileData creates one instance per
 * printHistoryField element and collects it when the element closes.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 印字履歴フィールドのファイルデータ
 * 
 */
final class FormatPrintHistoryFieldFileData extends FileData implements
		Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 7770190792133463650L;

	public static final String ELEMENT_NAME_ROOT = "printHistoryField";
	private static final String ATTRIBUTE_NAME_HISTORY_FIELD_ID_NUMBER = "historyFieldIdNumber";
	private static final String ATTRIBUTE_NAME_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_SOURCE_START_POSITION = "sourceStartPosition";

	// フィールド
	private int mHistoryFieldIdNumber = 0;
	private int mLength = 0;
	private int mSourceStartPosition = 0;

	// コンストラクタ
	public FormatPrintHistoryFieldFileData() {
	}

	// XMLイベントハンドラ
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// 第1階層
		if (getNestedElementCount() == 1) {
			// <printHistoryField>
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// <printHistoryField>属性
				loadRootAttributes(attributes);
				return;
			}
		}
	}

	// getter
	public int getHistoryFieldIdNumber() {
		return mHistoryFieldIdNumber;
	}

	public int getLength() {
		return mLength;
	}

	public int getSourceStartPosition() {
		return mSourceStartPosition;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// 基底クラス
		super.loadRootAttributes(attributes);
		// このクラス
		int ik = attributes.getLength();
		// Attribute names not listed here are ignored after the base class has processed them.
		for (int i = 0; i < ik; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// Each integer attribute falls back silently. A value like "12" is stored as 12, while
			// "x" or an empty string leaves the field at its previous value, 0 by default.
			if (name.equals(ATTRIBUTE_NAME_HISTORY_FIELD_ID_NUMBER)) {
				// 例外処理必要
				try {
					mHistoryFieldIdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				// 例外処理必要
				try {
					mLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_SOURCE_START_POSITION)) {
				// 例外処理必要
				try {
					mSourceStartPosition = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			}
		}
	}
}
