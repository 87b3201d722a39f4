/*
 * Builds a print history definition from SAX events. The printHistory root's attributes give a
 * field id number and a length. Each printHistoryField directly inside the root is parsed by its
 * own FormatPrintHistoryFieldFileData. startElement hands that child to startChildElement as a new
 * instance, and endElement takes the finished child back with endChildElement and appends it, so
 * the list follows document order. startDocument empties the list first, so reusing the object for
 * a new parse does not keep old entries.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 印字履歴のファイルデータ
 * 
 */
final class FormatPrintHistoryFileData extends FileData implements
		Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1667819063594165786L;

	public static final String ELEMENT_NAME_ROOT = "printHistory";
	private static final String ATTRIBUTE_NAME_FIELD_ID_NUMBER = "fieldIdNumber";
	private static final String ATTRIBUTE_NAME_LENGTH = "length";

	// フィールド
	private int mFieldIdNumber = 0;
	private int mLength = 0;
	private ArrayList<FormatPrintHistoryFieldFileData> mPrintHistoryFields = new ArrayList<FormatPrintHistoryFieldFileData>();

	// コンストラクタ
	public FormatPrintHistoryFileData() {
	}

	// XMLイベントハンドラ
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		mPrintHistoryFields.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		int ik = getNestedElementCount();
		// 第1階層
		if (ik == 1) {
			// <printHistory>
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// <printHistory>属性
				loadRootAttributes(attributes);
				return;
			}
		} else if (ik == 2) {
			// Delegation happens only when the outermost element is printHistory and the child
			// sits directly under it; printHistoryField elements elsewhere are ignored.
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// 第二階層
				if (localName
						.equals(FormatPrintHistoryFieldFileData.ELEMENT_NAME_ROOT)) {
					// <printHistoryField>
					startChildElement(uri, localName, qName, attributes,
							new FormatPrintHistoryFieldFileData());
					return;
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (getNestedElementCount() == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// 第二階層
				if (localName
						.equals(FormatPrintHistoryFieldFileData.ELEMENT_NAME_ROOT)) {
					// <printHistoryField>
					FormatPrintHistoryFieldFileData printHistoryField = (FormatPrintHistoryFieldFileData) endChildElement(
							uri, localName, qName);
					// The cast expects the object returned to be the
					// FormatPrintHistoryFieldFileData created in startElement. Each finished child
					// is appended in the order it closes.
					mPrintHistoryFields.add(printHistoryField);
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	// getter
	public int getFieldIdNumber() {
		return mFieldIdNumber;
	}

	public int getLength() {
		return mLength;
	}

	public List<FormatPrintHistoryFieldFileData> getPrintHistoryFields() {
		// Returns the internal list itself, so a caller's changes alter this object's contents,
		// and a later parse clears the list the caller holds.
		return mPrintHistoryFields;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// 基底クラス
		super.loadRootAttributes(attributes);
		// このクラス
		int ik = attributes.getLength();
		for (int i = 0; i < ik; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_FIELD_ID_NUMBER)) {
				// 例外処理必要
				try {
					// A malformed number keeps the previous value, 0 by default.
					mFieldIdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				// 例外処理必要
				try {
					mLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			}
		}
	}
}
