/*
 * Reads a print item's name and type from the root element's attributes, after the base class has
 * handled its own root attributes, and returns them through two getters.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * 印字アイテムの定義ファイルデータ
 */
public class FormatPrintItemFileData extends FileData implements Serializable {

	private static final long serialVersionUID = -7443615580403278702L;

	private static final String ATTRIBUTE_NAME_PRINT_ITEM_NAME = "printItemName";
	private static final String ATTRIBUTE_NAME_PRINT_ITEM_TYPE = "printItemType";

	/**
	 * Both stay null when the matching attribute is absent, so callers of the getters must allow
	 * for a null name or type.
	 */
	private String mPrintItemName = null;
	private String mPrintItemType = null;

	public FormatPrintItemFileData() {
		super();
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		int ik = attributes.getLength();
		for (int i = 0; i < ik; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_PRINT_ITEM_NAME)) {
				mPrintItemName = value;
			}
			else if (name.equals(ATTRIBUTE_NAME_PRINT_ITEM_TYPE)) {
				mPrintItemType = value;
			}
		}
	}

	public String getPrintItemName(){
		return mPrintItemName;
	}

	public String getPrintItemType(){
		return mPrintItemType;
	}
}
