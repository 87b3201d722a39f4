/*
 * Base class for field-entry records: when a subclass passes the root element's attributes here,
 * the idNumber attribute is parsed into mIdNumber. A missing or non-numeric value leaves it at 0.
 * If the attribute appears more than once, the last value that parses wins.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * フィールドエントリーのファイルデータの基底クラス。ルート要素の idNumber 属性を読み込みます。
 */
abstract class FormatFieldEntryFileData extends FileData implements Serializable {

	private static final long serialVersionUID = -2203874516702581392L;

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";

	private int mIdNumber = 0;

	protected FormatFieldEntryFileData() {
		super();
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			if (attributes.getLocalName(i).equals(ATTRIBUTE_NAME_ID_NUMBER)) {
				try {
					mIdNumber = Integer.parseInt(attributes.getValue(i));
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	public int getIdNumber() {
		return mIdNumber;
	}
}
