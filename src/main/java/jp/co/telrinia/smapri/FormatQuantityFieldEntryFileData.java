package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds the quantity entry settings read by SAX from a quantityFieldEntry element: either a fixed
 * quantity or an input quantity with its field length, display name and default.
 */
final class FormatQuantityFieldEntryFileData extends FormatFieldEntryFileData {
	private static final long serialVersionUID = 820197621524389566L;

	/**
	 * ルートエレメントの要素名
	 */
	public static final String ELEMENT_NAME_ROOT = "quantityFieldEntry";

	private static final String ELEMENT_NAME_FIXED_QUANTITY = "fixedQuantity";
	private static final String ELEMENT_NAME_INPUT_QUANTITY = "inputQuantity";

	private static final String ATTRIBUTE_NAME_RETURNING_SCREEN
			= "returningScreen";
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";

	/**
	 * 戻り画面(quantityFieldEntryアトリビュート）
	 */
	private String mReturningScreen = "";

	/**
	 * 印刷部数一定値（fixedQuantityエレメント）
	 */
	private int mFixedValue = 0;

	/**
	 * 入力可能な桁数(inputQuantityアトリビュート）
	 */
	private int mInputLength = 0;

	/**
	 * 表示フィールド名(inputQuantityアトリビュート）
	 */
	private String mInputName = Strings.getQuantityNameString();

	/**
	 * 印刷部数デフォルト値(inputQuantityエレメント）
	 */
	private int mInputDefaultValue = 1;

	/**
	 * コンストラクタ
	 */
	public FormatQuantityFieldEntryFileData() {
		// The field initializers give a name from Strings and a default of 1, and reading a root
		// element resets the input values to these same defaults.
		super();
	}

	/* (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The superclass must run first so that the nesting count already includes this element:
		// the root is at 1 and its direct children at 2.
		super.startElement(uri, localName, qName, attributes);
		int nest = getNestedElementCount();
		if (nest == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		}else if (nest == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_QUANTITY)) {
					startElementValue();
				}else if (localName.equals(ELEMENT_NAME_INPUT_QUANTITY)) {
					loadInputQuantityAttributes(attributes);
					startElementValue();
				}
			}
		}
	}
	/* (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// This runs before the superclass so that the count still includes the closing element;
		// moving the super call up would shift every level by one.
		int nest = getNestedElementCount();
		if (nest == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_QUANTITY)) {
					try{
						String value = endElementValue();
						if (value != null) {
							// Text that is not an integer, such as "10a", is ignored and the
							// earlier count stays; a null value is skipped too.
							mFixedValue = Integer.parseInt(value);
						}
					}catch (NumberFormatException e) {
					}
				}else if (localName.equals(ELEMENT_NAME_INPUT_QUANTITY)) {
					try{
						String value = endElementValue();
						if (value != null) {
							mInputDefaultValue = Integer.parseInt(value);
						}
					}catch (NumberFormatException e) {
					}
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * 戻り画面（returningScreenアトリビュート）を取得
	 * @return 戻り画面（returningScreenアトリビュート）
	 */
	public String getReturningScreen() {
		return mReturningScreen;
	}

	/**
	 * 印刷部数一定値（fixedQuantityエレメント）を取得
	 * @return 一定値（fixedQuantityエレメント）
	 */
	public int getFixedValue() {
		return mFixedValue;
	}
	/**
	 * 入力可能な桁数(lengthアトリビュート）を取得
	 * @return 入力可能な桁数(lengthアトリビュート）
	 */
	public int getInputLength() {
		return mInputLength;
	}
	/**
	 * 表示フィールド名(nameアトリビュート）を取得
	 * @return 表示フィールド名(nameアトリビュート）
	 */
	public String getInputName() {
		return mInputName;
	}
	/**
	 * 印刷部数デフォルト値(inputQuantityエレメント）を取得
	 * @return 印刷部数デフォルト値(inputQuantityエレメント）
	 */
	public int getInputDefaultValue() {
		return mInputDefaultValue;
	}
	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FormatFieldEntryFileData#loadRootAttributes(org.
	 * xml.sax.Attributes)
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		// These are reset at the root, so a file with no inputQuantity element reports length 0,
		// the quantity name from Strings and a default of 1, as the initializers give.
		mInputLength = 0;
		mInputName = Strings.getQuantityNameString();
		mInputDefaultValue = 1;
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_RETURNING_SCREEN)) {
				mReturningScreen = value;
			}
		}
	}

	/*
	 * 入力可能な桁数(lengthアトリビュート）と表示フィールド名(nameアトリビュート）
	 * を読み込む
	 */
	private void loadInputQuantityAttributes(Attributes attributes)
	{
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				try{
					// A non-numeric length keeps the value set so far, which is 0 after the root
					// reset.
					mInputLength = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}else if (name.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = value;
			}
		}
	}
}
