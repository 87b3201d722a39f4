/*
 * Reads a tableFieldEntry XML element through SAX callbacks into flat fields that describe one
 * table-backed entry. The root's tableIdNumber attribute is read at depth 1. At depth 2, each of
 * four child kinds fills its own set of fields. inputTable and inputPresetTable set the input
 * attributes and mark the entry as input, while referenceTable and fixedPresetTable set the
 * reference id and name. Every child except referenceTable also has its text captured into the
 * default value. After parsing, setInputValueForPreset can replace that default, but only when a
 * preset number above zero was read.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 表データ書式設定転送用クラス
 */
final class FormatTableFieldEntryFileData extends FormatFieldEntryFileData {
	private static final long serialVersionUID = -765589069249508061L;

	/****************************************************************************/
	/* ユーザ入力欄の定数                                                       */
	/****************************************************************************/

	public static final String ELEMENT_NAME_ROOT = "tableFieldEntry";
	private static final String ELEMENT_NAME_INPUT_TABLE = "inputTable";
	private static final String ELEMENT_NAME_REFERENCE_TABLE = "referenceTable";
	private static final String ELEMENT_NAME_FIXED_PRESET_TABLE = "fixedPresetTable";
	private static final String ELEMENT_NAME_INPUT_PRESET_TABLE = "inputPresetTable";

	// 属性 (共通)
	private static final String ATTRIBUTE_NAME_TABLE_ID_NUMBER = "tableIdNumber";

	/*InputTable*/
	// 属性
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH_CHECK = "lengthCheck";
	/**
	 * The input and reference name attributes use the same string, but they never clash, because
	 * each is read only by the loaders for its own child elements.
	 */
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
	private static final String ATTRIBUTE_NAME_INPUT_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_INPUT_FIELD_NAME = "inputFieldName";
	private static final String ATTRIBUTE_NAME_INPUT_DISPLAY_MODE = "displayMode";

	/*ReferenceTable*/
	// 属性
	private static final String ATTRIBUTE_NAME_REFERENCE_FIELD_ID_NUMBER = "referenceFieldIdNumber";
	private static final String ATTRIBUTE_NAME_REFERENCE_NAME = "name";

	/*InputPresetTable*/
	// 属性はInputTableと同じだが、Preset特有のものを追加
	// 属性
	private static final String ATTRIBUTE_NAME_PRESET_NUMBER_NAME = "presetNumber";

	/****************************************************************************/
	/* ユーザ入力欄のフィールド                                                 */
	/****************************************************************************/

	private int mTableIdNumber;
	// 共通のものはここで定義
	private String mInputLengthCheck;
	private String mFixedLengthCheck;
	private String mInputName;
	private int mInputIdNumber;
	private String mInputFieldName;
	private String mFixedFieldName;
	private String mInputDefaultValue;
	private String mInputDisplayMode;
	private int mReferenceFieldIdNumber;
	private String mReferenceName;
	/**
	 * Stays 0 unless an inputPresetTable carries a parsable presetNumber; setInputValueForPreset
	 * acts only when this is above 0.
	 */
	private int mPresetNumber;
	/**
	 * Set true when an inputTable or inputPresetTable child opens, and nothing in this class sets
	 * it back to false, so it reports whether any such child was seen.
	 */
	private boolean mIsInput;

	/****************************************************************************/
	/* ユーザ入力機能部分                                                       */
	/****************************************************************************/

	/**
	 * コンストラクタ
	 */
	public FormatTableFieldEntryFileData() {
		mTableIdNumber = 0;
		mInputLengthCheck = "";
		mFixedLengthCheck = "";
		mInputName = "";
		mInputIdNumber = 0;
		mInputFieldName = "";
		mFixedFieldName = "";
		mInputDefaultValue = "";
		mInputDisplayMode = "";
		mReferenceFieldIdNumber = 0;
		mReferenceName = "";
		mPresetNumber = 0;
		mIsInput = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Depth is taken after super.startElement, so it includes the element being opened: 1 is
		// the root and 2 is a direct child.
		int count = getNestedElementCount();
		if (count == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT) == true) {
				// ルート要素の開始
				loadRootAttributes(attributes);
			}
		} else if (count == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == false)
				return;
			// The value-carrying children call startElementValue after loading their attributes,
			// so the text collected up to endElementValue at their close becomes the default
			// value. referenceTable makes no such call, so its text is not kept.
			if (localName.equals(ELEMENT_NAME_INPUT_TABLE) == true) {
				// 「InputTable」要素の開始
				mIsInput = true;
				loadInputTableAttributes(attributes);
				startElementValue();
			} else if (localName.equals(ELEMENT_NAME_REFERENCE_TABLE) == true) {
				// 「ReferenceTable」要素の開始
				loadReferenceTableAttributes(attributes);
			} else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_TABLE) == true) {
				// 「InputPresetTable」要素の開始
				mIsInput = true;
				loadInputPresetTableAttributes(attributes);
				startElementValue();
			} else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_TABLE) == true) {
				// 「FixedPresetTable」要素の開始
				loadFixedPresetTableAttributes(attributes);
				startElementValue();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Checked before super.endElement so that the closing child still counts toward depth 2
		// and element 0 is still the root.
		if (getNestedElementCount() == 2
				&& getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == true) {
			// All three value-carrying children write into the same default-value field, so if a
			// document holds more than one of them, the last to close wins.
			if (localName.equals(ELEMENT_NAME_INPUT_TABLE) == true) {
				// 「InputTable」要素の終了
				mInputDefaultValue = endElementValue();
			} else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_TABLE) == true) {
				// 「InputPresetTable」要素の終了
				mInputDefaultValue = endElementValue();
			} else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_TABLE) == true) {
				// 「FixedPresetTable」要素の終了
				mInputDefaultValue = endElementValue();
			}
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * 表IDNO要素取得
	 */
	public int getTableIdNumber() {
		return mTableIdNumber;
	}
	/**
	 * 文字数チェック
	 */
	public String getInputLengthCheck() {
		return mInputLengthCheck;
	}
	/**
	 * 名称
	 */
	public String getInputName() {
		return mInputName;
	}
	/**
	 * IDNO
	 */
	public int getInputIdNumber() {
		return mInputIdNumber;
	}
	/**
	 * 入力欄名
	 */
	public String getInputFieldName() {
		return mInputFieldName;
	}
	/**
	 * 表示方法
	 */
	public String getInputDisplayMode() {
		return mInputDisplayMode;
	}
	/**
	 * 既定値
	 */
	public String getInputDefaultValue() {
		return mInputDefaultValue;
	}
	/**
	 * 参照欄IDNO
	 */
	public int getReferenceFieldIdNumber() {
		return mReferenceFieldIdNumber;
	}
	/**
	 * 参照元名称
	 */
	public String getReferenceName() {
		return mReferenceName;
	}
	/**
	 * プリセット番号
	 */
	public int getPresetNumber() {
		return mPresetNumber;
	}
	/**
	 * 入力可能かどうか
	 */
	public boolean getIsInput() {
		return mIsInput;
	}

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
			if (attributeName.equals(ATTRIBUTE_NAME_TABLE_ID_NUMBER)) {
				try {
					// A missing or unparsable number leaves the earlier value, which is 0 on a
					// fresh object. For example, tableIdNumber="12" gives 12, while "x" keeps 0.
					mTableIdNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * 「InputTable」要素の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadInputTableAttributes(Attributes attributes) {
		// Reads the plain input attributes; idNumber is parsed as an int, and a bad value keeps
		// the previous number.
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			if (attributeName.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mInputLengthCheck = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_ID_NUMBER)) {
				try {
					mInputIdNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_FIELD_NAME)) {
				mInputFieldName = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_DISPLAY_MODE)) {
				mInputDisplayMode = attributeValue;
			}
		}
	}

	/**
	 * 「ReferenceTable」要素の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadReferenceTableAttributes(Attributes attributes) {
		// Only referenceFieldIdNumber and name are read here; any other attribute is skipped.
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			if(attributeName.equals(ATTRIBUTE_NAME_REFERENCE_FIELD_ID_NUMBER)){
				try{
					mReferenceFieldIdNumber = Integer.parseInt(attributeValue);
				}catch(NumberFormatException e){
				}
			} else if(attributeName.equals(ATTRIBUTE_NAME_REFERENCE_NAME)){
				mReferenceName = attributeValue;
			}
		}
	}

	/**
	 * 「InputPresetTable」要素の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadInputPresetTableAttributes(Attributes attributes) {
		// Reads the same attributes as inputTable plus presetNumber, and it is presetNumber that
		// later enables setInputValueForPreset.
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			if (attributeName.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mInputLengthCheck = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = attributeValue;
			}  else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_ID_NUMBER)) {
				try {
					mInputIdNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_FIELD_NAME)) {
				mInputFieldName = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_DISPLAY_MODE)) {
				mInputDisplayMode = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_PRESET_NUMBER_NAME)) {
				try {
					mPresetNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * 「FixedPresetTable」要素の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadFixedPresetTableAttributes(Attributes attributes) {
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			// lengthCheck here fills a different field from the one the input loaders use. This if
			// stands apart from the chain below, which handles the reference id and name.
			if (attributeName.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mFixedLengthCheck = attributeValue;
			}
			if(attributeName.equals(ATTRIBUTE_NAME_REFERENCE_FIELD_ID_NUMBER)){
				try{
					mReferenceFieldIdNumber = Integer.parseInt(attributeValue);
				}catch(NumberFormatException e){
				}
			} else if(attributeName.equals(ATTRIBUTE_NAME_REFERENCE_NAME)){
				mReferenceName = attributeValue;
			}
		}
	}

	/**
	 * プリセット使用時の値を設定する
	 * @param value 値
	 */
	public void setInputValueForPreset( final String value )
	{
		// Only a positive preset number enables the override. presetNumber="2" lets value replace
		// the default, while an absent, unparsable or negative number leaves the field at 0 or
		// less and the call does nothing.
		if ( mPresetNumber > 0 )
			mInputDefaultValue = value;
	}
}
