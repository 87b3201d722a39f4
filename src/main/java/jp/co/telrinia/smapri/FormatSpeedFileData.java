/*
 * Reads a speed element whose value attribute is parsed into a BigDecimal and whose text content
 * is kept as a string. startElement begins collecting text at the root, and endElement stores it
 * when the same root closes.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.math.BigDecimal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * プリンタの印字スピードを設定するファイル
 */
final class FormatSpeedFileData
		extends FileData
		implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6143143903541596785L;

	/**
	 * ルートエレメントの要素名 
	 */
	public static final  String ELEMENT_NAME_ROOT = "speed";

	private static final String ATTRIBUTE_NAME_VALUE = "value";

	/**
	 * スピードの設定値
	 */
	private BigDecimal mValue = null;

	/**
	 * スピードのリストにセットされた文字列
	 */
	private String mSettingValue = "";

	/**
	 * コンストラクタ
	 */
	public FormatSpeedFileData() {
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
		if (getNestedElementCount() == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
				// Text collection starts only for the root at depth 1, and endElement ends it at
				// the same depth.
				startElementValue();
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
		if (getNestedElementCount() == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				mSettingValue = endElementValue();
			}
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * スピードの設定値を取得
	 * @return スピードの設定値
	 */
	public BigDecimal getValue() {
		return mValue;
	}

	/**
	 * スピードのリストにセットされた文字列を取得
	 * @return スピードのリストにセットされた文字列
	 */
	public String getSettingValue() {
		return mSettingValue;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#loadRootAttributes(org.xml.sax.Attributes)
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_VALUE)) {
				try{
					// BigDecimal keeps the decimal digits as written, so value="4.5" gives 4.5; a
					// value that fails to parse, such as "fast", sets the field to null, as does
					// leaving the attribute out.
					mValue = new BigDecimal(value);
				}catch(NumberFormatException e){
					mValue = null;
				}
			}
		}
	}
}
