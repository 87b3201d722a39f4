/*
 * Parses a sheetCutSettings element into a substitution string, a maximum and a default count, and
 * a list of cut commands. Root attributes are read at depth 1. Each command child at depth 2 is
 * parsed by its own FormatCommandFileData, which endElement collects into mCommands in document
 * order.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用紙カット機能の設定情報
 */
final class FormatSheetCutSettingsFileData
extends FileData
implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 2959245548436778771L;

	/**
	 * ルートエレメントの要素名
	 */
	public static final String ELEMENT_NAME_ROOT = "sheetCutSettings";

	private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING
	= "substitutionString";
	private static final String ATTRIBUTE_NAME_MAX_VALUE = "maxValue";
	private static final String ATTRIBUTE_NAME_DEFAULT_VALUE = "defaultValue";

	/**
	 * 発行枚数を含むコマンドの中でカット入力枚数が代入されている文字列
	 */
	private String mSubstitutionString = "";

	/**
	 * ユーザーが入力できるカット枚数の最大値
	 */
	private int mMaxValue = 0;

	/**
	 * カットレベル設定画面で表示されるデフォルト値
	 */
	private int mDefaultValue = 0;

	/**
	 * カット実行指示コマンド
	 */
	private ArrayList<FormatCommandFileData> mCommands
	= new ArrayList<FormatCommandFileData>();

	/**
	 * コンストラクタ
	 */
	public FormatSheetCutSettingsFileData() {
		super();
	}

	/* (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		int nest = getNestedElementCount();
		if (nest == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		}
		else if (nest == 2) {
			String parent = getElementLocalName(0);
			if (parent.equals(ELEMENT_NAME_ROOT)) {
				// Only elements named command directly under sheetCutSettings become entries; any
				// other child is passed to the superclass only.
				if (localName.equals("command")) {
					startChildElement(uri, localName, qName, attributes,
							new FormatCommandFileData());
				}
			}
		}
	}
	/* (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		int nest = getNestedElementCount();
		if (nest == 2) {
			String parent = getElementLocalName(0);
			if (parent.equals(ELEMENT_NAME_ROOT)) {
				FormatCommandFileData data = null;
				if (localName.equals("command")) {
					data = (FormatCommandFileData) endChildElement(
							uri, localName, qName);
					// The object returned by endChildElement for this command is the one created
					// in startElement, and it is appended, so two command elements give a list of
					// two.
					mCommands.add(data);
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * 発行枚数を含むコマンドの中でカット枚数が代入されている文字列を取得
	 * @return 発行枚数を含むコマンドの中でカット枚数が代入されている文字列
	 */
	public String getSubstitutionString() {
		return mSubstitutionString;
	}

	/**
	 * ユーザーが入力できるカット枚数の最大値を取得
	 * @return ユーザーが入力できるカット枚数の最大値
	 */
	public int getMaxValue() {
		return mMaxValue;
	}

	/**
	 * カットレベル設定画面で表示されるデフォルト値を取得
	 * @return カットレベル設定画面で表示されるデフォルト値
	 */
	public int getDefaultValue() {
		return mDefaultValue;
	}

	/**
	 * カット実行指示コマンドリストを取得
	 * @return カット実行指示コマンドリスト
	 */
	public List<FormatCommandFileData> getCommands() {
		// Returns the field's own list rather than a copy, so changes by a caller affect this
		// object.
		return mCommands;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#loadRootAttributes
	 * (org.xml.sax.Attributes)
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// maxValue and defaultValue are parsed independently, and one that fails to parse
			// keeps its earlier value, 0 at first, while substitutionString is stored as given.
			if (name.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) {
				mSubstitutionString = value;
			} else if (name.equals(ATTRIBUTE_NAME_MAX_VALUE)) {
				try{
					mMaxValue = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_DEFAULT_VALUE)) {
				try{
					mDefaultValue = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}
		}
	}

}
