/*
 * Reads a textFieldEntry XML element through SAX callbacks into fields for a fixed, input, copy or
 * preset text entry. At depth 2 under the root, fixedText and fixedPresetText fill the fixed name
 * and value. inputText and inputPresetText fill the input attributes and default value and mark
 * the entry as input. copyText records a name, and its copyField children at depth 3 are parsed
 * into their own objects and collected in document order. A preset number read from either preset
 * child gates the two ForPreset setters that can replace the parsed values afterwards.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * テキスト書式設定転送用クラス
 */
final class FormatTextFieldEntryFileData extends FormatFieldEntryFileData {
	private static final long serialVersionUID = -2605478787081844032L;

	/****************************************************************************/
	/* テキストフィールドエントリの定数                                         */
	/****************************************************************************/

	// ルート要素
	public static final String ELEMENT_NAME_ROOT = "textFieldEntry";
	// 子要素
	private static final String ELEMENT_NAME_FIXED_TEXT = "fixedText";
	private static final String ELEMENT_NAME_INPUT_TEXT = "inputText";
	private static final String ELEMENT_NAME_COPY_TEXT = "copyText";
	private static final String ELEMENT_NAME_FIXED_PRESET_TEXT = "fixedPresetText";
	private static final String ELEMENT_NAME_INPUT_PRESET_TEXT = "inputPresetText";

	// 属性 (FixedText)
	private static final String ATTRIBUTE_NAME_FIXED_NAME = "name";
	// 属性 (InputText)
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK = "characterCheck";
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH_CHECK = "lengthCheck";
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
	// 属性 (CopyText)
	private static final String ATTRIBUTE_NAME_COPY_NAME = "name";

	// 属性追加 （FixedPresetText）
	private static final String ATTRIBUTE_NAME_FIXED_PRESET_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_FIXED_PRESET_CHARACTER_CHECK = "characterCheck";
	private static final String ATTRIBUTE_NAME_FIXED_PRESET_LENGTH_CHECK = "lengthCheck";

	private static final String ATTRIBUTE_NAME_PRESET_NUMBER_NAME = "presetNumber";

	/****************************************************************************/
	/* テキストフィールドエントリのフィールド                                   */
	/****************************************************************************/

	// FixedText
	private String mFixedName;
	private String mFixedValue;
	/**
	 * Set only by setFixDefaultValueForPreset when it actually replaces the fixed value;
	 * setFixDefaultValue overwrites the value without touching this flag.
	 */
	private boolean mIsSetFixedValueForPreset;

	// FixedPresetText
	private int mFixedLength;
	private String mFixedCharacterCheck;
	private String mFixedLengthCheck;
	// InputText
	private int mInputLength;
	private String mInputCharacterCheck;
	private String mInputLengthCheck;
	private String mInputName;
	private String mInputDefaultValue;

	// CopyField
	private String mCopyName;
	/**
	 * Cleared in startDocument, unlike the scalar fields, which keep an earlier parse's values
	 * when a new document lacks them.
	 */
	private ArrayList<FormatCopyFieldFileData> mCopyFields;

	// (preset only)
	private int mPresetNumber;
	/**
	 * Becomes true when an inputText or inputPresetText child opens, and is never reset in this
	 * class.
	 */
	private boolean mIsInput;

	/****************************************************************************/
	/* ユーザ入力機能部分                                                       */
	/****************************************************************************/
	/**
	 * コンストラクタ
	 */
	public FormatTextFieldEntryFileData() {
		mFixedName = "";
		mFixedValue = "";
		mIsSetFixedValueForPreset = false;
		mFixedLength = 0;
		mFixedCharacterCheck = "";
		mFixedLengthCheck = "";
		mInputLength = 0;
		mInputCharacterCheck = "";
		mInputLengthCheck = "";
		mInputName = "";
		mInputDefaultValue = "";
		mCopyName = "";
		mCopyFields = new ArrayList<FormatCopyFieldFileData>();
		mPresetNumber = 0;
		mIsInput = false;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		mCopyFields.clear();
	}

	@Override
	public void startElement(
			String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		int count = getNestedElementCount();
		if (count == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT) == true) {
				// ルート要素の開始
				loadRootAttributes(attributes);
			}
		} else if (count == 2) {
			// Children are considered only when element 0 is textFieldEntry.
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == false) return;

			// Each text-carrying child starts value capture after its attributes are read.
			// copyText makes no such call, so its own text is not stored.
			if (localName.equals(ELEMENT_NAME_FIXED_TEXT) == true) {
				// 「FixedText」要素の開始
				loadFixedTextAttributes(attributes);
				// 要素値読み込み開始
				startElementValue();
			} else if (localName.equals(ELEMENT_NAME_INPUT_TEXT) == true) {
				// 「InputText」要素の開始
				mIsInput = true;
				loadInputTextAttributes(attributes);
				// 要素値読み込み開始
				startElementValue();
			} else if (localName.equals(ELEMENT_NAME_COPY_TEXT) == true) {
				// 「CopyText」要素の開始
				loadCopyTextAttributes(attributes);
			} else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_TEXT) == true){
				loadFixedPresetTextAttributes( attributes );
				startElementValue();
			}
			else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_TEXT) == true){
				mIsInput = true;
				loadInputPresetTextAttributes( attributes );
				startElementValue();
			}
		} else if (count == 3) {
			// At depth 3, element 0 must be the root and element 1 must be copyText, so a
			// copyField is collected only directly under copyText and elements nested under the
			// other children are ignored.
			String parentLocalName = getElementLocalName(0);
			String parentParentLocalName = getElementLocalName(1);
			if (parentLocalName.equals(ELEMENT_NAME_ROOT) == true &&
				parentParentLocalName.equals(ELEMENT_NAME_COPY_TEXT) == true &&
				localName.equals("copyField") == true) {
				// 「CopyField」要素の開始
				FormatCopyFieldFileData fcfd = new FormatCopyFieldFileData();
				// The new object is registered with startChildElement and taken back from
				// endChildElement when this copyField closes.
				startChildElement(uri, localName, qName, attributes, fcfd);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		// Read before super.endElement so the closing element is still counted: depth 2 for the
		// text children and depth 3 for copyField.
		int count = getNestedElementCount();
		if (count == 2) {
			String parentLocalName = getElementLocalName(0);
			if (parentLocalName.equals(ELEMENT_NAME_ROOT) == true) {
				if (localName.equals(ELEMENT_NAME_FIXED_TEXT) == true) {
					// 「FixedText」要素の終了
					mFixedValue = endElementValue();
				}  else if (localName.equals(ELEMENT_NAME_INPUT_TEXT) == true) {
					// 「InputText」要素の終了
					mInputDefaultValue = endElementValue();
				} else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_TEXT) == true) {
					// The preset children write to the same fields as their plain counterparts, so
					// a fixedPresetText and a fixedText in one entry overwrite each other in
					// closing order.
					mFixedValue = endElementValue();
				} else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_TEXT) == true) {
					mInputDefaultValue = endElementValue();
				}
			}
		}
		else if( count == 3 )
		{
			String parentLocalName = getElementLocalName(0);
			String parentParentLocalName = getElementLocalName(1);
			if (parentLocalName.equals(ELEMENT_NAME_ROOT) == true &&
					parentParentLocalName.equals(ELEMENT_NAME_COPY_TEXT) == true &&
					localName.equals("copyField") == true) {
				// 「CopyField」要素の終了
				FormatCopyFieldFileData fcfd = null;
				fcfd = (FormatCopyFieldFileData)endChildElement(uri, localName,qName);
				// Copy fields are appended as they close, which keeps their document order.
				mCopyFields.add(fcfd);
			}
		}
		super.endElement(uri, localName, qName);
	}

	/**
	 * 固定項目ー名称を取得します。
	 */
	public String getFixedName() {
		return mFixedName;
	}
	/**
	 * 固定項目ー入力値を取得します。
	 */
	public String getFixedValue() {
		return mFixedValue;
	}

	/**
	 * 固定項目ー入力値がプリセット用に設定されたかを取得します。
	 */
	public boolean getIsSetFixedValueForPreset() {
		return mIsSetFixedValueForPreset;
	}


	/**
	 * 可変項目ー文字数を取得します。
	 */
	public int getInputLength() {
		return mInputLength;
	}
	/**
	 * 可変項目ー文字種チェックを取得します。
	 */
	public String getInputCharacterCheck() {
		return mInputCharacterCheck;
	}
	/**
	 * 可変項目ー文字数チェックを取得します。
	 */
	public String getInputLengthCheck() {
		return mInputLengthCheck;
	}
	/**
	 * 可変項目ー名称を取得します。
	 */
	public String getInputName() {
		return mInputName;
	}
	/**
	 * 可変項目ー初期値を取得します。
	 */
	public String getInputDefaultValue() {
		return mInputDefaultValue;
	}
	/**
	 * 転記項目ー名称を取得します。
	 */
	public String getCopyName() {
		return mCopyName;
	}
	/**
	 * 転記項目ー項目データを取得します。
	 */
	public List<FormatCopyFieldFileData> getCopyFields() {
		// Returns the internal list itself, so changes made by the caller affect this object.
		return mCopyFields;
	}
	/**
	 * プリセット番号を取得します。
	 */
	public int getPresetNumber() {
		return mPresetNumber;
	}

	/**
	* 項目を入力するかを識別するための値
	*/
	public boolean getIsInput()
	{
		return mIsInput;
	}

	/**
	 * 固定項目の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadFixedTextAttributes(Attributes attributes) {
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			if (attributeName.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = attributeValue;
			}
		}
	}
	/**
	 * プリセット登録用固定項目の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadFixedPresetTextAttributes(Attributes attributes) {
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			// name can match both this if and the last branch of the chain below, and both store
			// the same value into mFixedName.
			if (attributeName.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = attributeValue;
			}
			// A length that is not an integer keeps the previous value, 0 on a fresh object. For
			// example, length="8" gives 8, but length="eight" keeps 0.
			if( attributeName.equals(ATTRIBUTE_NAME_FIXED_PRESET_LENGTH))
			{
				try{
					mFixedLength = Integer.parseInt(attributeValue);
				}
				catch(NumberFormatException e){
				}
			}
			else if( attributeName.equals(ATTRIBUTE_NAME_FIXED_PRESET_CHARACTER_CHECK))
			{
				mFixedCharacterCheck = attributeValue;
			}
			else if( attributeName.equals(ATTRIBUTE_NAME_FIXED_PRESET_LENGTH_CHECK))
			{
				mFixedLengthCheck = attributeValue;
			}
			else if( attributeName.equals(ATTRIBUTE_NAME_PRESET_NUMBER_NAME))
			{
				try{
					mPresetNumber = Integer.parseInt(attributeValue);
				}
				catch( NumberFormatException e )
				{
				}
			}
			else if( attributeName.equals(ATTRIBUTE_NAME_FIXED_NAME))
			{
				mFixedName = attributeValue;
			}
		}
	}
	/**
	 * 可変項目の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadInputTextAttributes(Attributes attributes) {
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			// Fields whose attributes are absent keep their earlier values, and a bad length keeps
			// the previous number.
			if (attributeName.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				try {
					mInputLength = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK)) {
				mInputCharacterCheck = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mInputLengthCheck = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = attributeValue;
			}
		}
	}
	/**
	 * プリセットを使う可変項目の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadInputPresetTextAttributes(Attributes attributes) {
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			if (attributeName.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				try {
					mInputLength = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK)) {
				mInputCharacterCheck = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mInputLengthCheck = attributeValue;
			}
			else if( attributeName.equals(ATTRIBUTE_NAME_PRESET_NUMBER_NAME))
			{
				// presetNumber from either preset child lands in the same field, so the last one
				// read decides whether the ForPreset setters act.
				try{
					mPresetNumber = Integer.parseInt(attributeValue);
				}
				catch( NumberFormatException e )
				{
				}
			}
			else if (attributeName.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = attributeValue;
			}
		}
	}
	/**
	 * 転記項目の属性読み込み
	 * @param attributes 属性リスト
	 */
	private void loadCopyTextAttributes(Attributes attributes) {
		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			// Only name is read from copyText; its copyField children supply the rest.
			if (attributeName.equals(ATTRIBUTE_NAME_COPY_NAME)) {
				mCopyName = attributeValue;
			}
		}
	}

	/**
	 * 固定項目用プリセット値初期値をセットする
	 * @param value 値
	 */
	public void setFixDefaultValueForPreset( final String value )
	{
		// Only a positive preset number allows the replacement. With presetNumber="1", value
		// becomes the fixed value and the flag turns true. With 0, as after a parse without a
		// preset child, nothing changes.
		if( mPresetNumber > 0 )
		{
			mFixedValue = value;
			mIsSetFixedValueForPreset = true;
		}
	}
	/**
	 * プリセット などの用意した初期値をセットする
	 * @param value 初期値
	 */
	public void setInputDefaultValueForPreset(final String value ) {
		// Uses the same gate as the fixed setter, but no flag records that the default was
		// replaced.
		if( mPresetNumber > 0 )
			mInputDefaultValue = value;
	}
	/**
	 * 固定値を直接上書きする
	 */
	public void  setFixDefaultValue( final String value )
	{
		// Unconditional: ignores the preset number and leaves mIsSetFixedValueForPreset as it was.
		mFixedValue = value;
	}
}
