/*
 * Parses a sequenceFieldEntry XML element, delivered as SAX events, into the range, step, copy and
 * input settings of a sequence field, plus a list of copyField children. startElement and
 * endElement dispatch on nesting depth: depth 1 reads the root attributes, depth 2 reads the
 * attributes of the fixed, input, copy and preset children and collects the text of all but
 * copySequence, and depth 3 gives each copyField under copySequence its own
 * FormatCopyFieldFileData. After parsing, the getters expose the result, and the two preset
 * setters can then replace the default texts when a positive preset number was read.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class FormatSequenceFieldEntryFileData extends FormatFieldEntryFileData {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3802860264117733924L;

	/**
	 * ルートエレメントの要素名
	 */
	public static final  String ELEMENT_NAME_ROOT = "sequenceFieldEntry";

	private static final String ELEMENT_NAME_FIXED_SEQUENCE = "fixedSequence";
	private static final String ELEMENT_NAME_INPUT_SEQUENCE = "inputSequence";
	private static final String ELEMENT_NAME_COPY_SEQUENCE = "copySequence";
	private static final String ELEMENT_NAME_FIXED_PRESET_SEQUENCE = "fixedPresetSequence";
	private static final String ELEMENT_NAME_INPUT_PRESET_SEQUENCE = "inputPresetSequence";

	private static final String ATTRIBUTE_NAME_MIN_VALUE = "minValue";
	private static final String ATTRIBUTE_NAME_MAX_VALUE = "maxValue";
	private static final String ATTRIBUTE_NAME_NUMBER_OF_COPIES = "numberOfCopies";
	private static final String ATTRIBUTE_NAME_DIRECTION = "direction";
	private static final String ATTRIBUTE_NAME_ADDITIONAL_VALUE = "additionalValue";
	private static final String ATTRIBUTE_NAME_RETENTION = "retention";
	/**
	 * The fixed preset length and the input length share the attribute name "length", so which
	 * field receives it depends only on which element carries it.
	 */
	private static final String ATTRIBUTE_NAME_FIXED_PRESET_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_FIXED_NAME = "name";
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH_CHECK = "lengthCheck";
	/**
	 * The fixed, input and copy names all use "name", so a loader that checks both
	 * ATTRIBUTE_NAME_FIXED_NAME and ATTRIBUTE_NAME_INPUT_NAME on one element sets both fields from
	 * the same attribute.
	 */
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
	private static final String ATTRIBUTE_NAME_INPUT_PROTECTION = "protection";
	private static final String ATTRIBUTE_NAME_COPY_NAME = "name";
	private static final String ATTRIBUTE_NAME_PRESET_NUMBER_NAME = "presetNumber";


	/**
	 * 開始値(sequenceFieldEntryアトリビュート)
	 */
	private long mMinValue = 0;

	/**
	 * 終端値(sequenceFieldEntryアトリビュート)
	 */
	private long mMaxValue = 0;

	/**
	 * 複写枚数（sequenceFieldEntryアトリビュート)
	 */
	private int mNumberOfCopies = 1;

	/**
	 * シーケンス増減方向（sequenceFieldEntryアトリビュート)
	 */
	private String mDirection = "";

	/**
	 * シーケンス付加値（sequenceFieldEntryアトリビュート)
	 */
	private int mAdditionalValue = 1;

	/**
	 * 保管フラグ（sequenceFieldEntryアトリビュート)
	 */
	private boolean mRetention = false;

	/**
	 * フィールド名（fixedSequenceアトリビュート)
	 */
	private String mFixedName = "";

	/**
	 * 一定値（fixedSequenceエレメント)
	 */
	private String mFixedValue = "";

	/**
	 * 入力欄の桁数（inputSequanceアトリビュート)
	 */
	private int mInputLength = 0;

	/**
	 * 入力時サイズチェック（inputSequanceアトリビュート)
	 */
	private String mInputLengthCheck = "";

	/**
	 * プリセット文字の桁数
	 */
	private int mFixedLength = 0;
	/**
	 * プリセット文字は含めてサイズチェック
	 */
	private String mFixedLengthCheck = "";
	/**
	 * フィールド名(inputSequenceアトリビュート)
	 */
	private String mInputName = "";

	/**
	 * プロテクト情報（inputSequanceアトリビュート)
	 */
	private boolean mProtection = false;

	/**
	 * デフォルト値（inputSequenceエレメント)
	 */
	private String mInputDefaultValue = "";

	/**
	 * 複写フィールド名設定(copySequenceアトリビュート)
	 */
	private String mCopyName = "";

	/**
	 * FormatCopyFieldFileData(sequenceFieldEntryエレメントの子)のリスト
	 */
	private ArrayList<FormatCopyFieldFileData> mCopyFields =
			new ArrayList<FormatCopyFieldFileData>();

	/**
	 * 差し込み文字列設定番号
	 */
	private int mPresetNumber = 0;

	/**
	 * コンフィグファイルで設定した値を入力あり設定にするかのフラグ
	 */
	private boolean mIsInput = false;

	/**
	 * コンストラクタ
	 */
	public FormatSequenceFieldEntryFileData() {
		super();
	}

	/* (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Clearing at document start means that parsing a second document into the same object
		// starts with an empty list instead of appending to the entries from the previous
		// document.
		mCopyFields.clear();
	}
	/* (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The superclass runs first so that getNestedElementCount already includes this element;
		// depth 1 is therefore the root itself.
		super.startElement(uri, localName, qName, attributes);
		int nest = getNestedElementCount();
		if (nest == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		}else if (nest == 2) {
			// Children are handled only when the outermost element is sequenceFieldEntry; an
			// element with a matching name under any other root is ignored.
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_SEQUENCE)) {
					loadFixedSequenceAttributes(attributes);
					startElementValue();
				}else if (localName.equals(ELEMENT_NAME_INPUT_SEQUENCE)) {
					// Either input element sets this flag, and nothing in this class sets it back
					// to false, so it reports whether any input form was seen.
					mIsInput = true;
					loadInputSequenceAttributes(attributes);
					startElementValue();
				}else if (localName.equals(ELEMENT_NAME_COPY_SEQUENCE)) {
					// copySequence gives only its name attribute and collects no text; its
					// copyField children are picked up at depth 3.
					loadCopySequenceAttributes(attributes);
				}else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_SEQUENCE)) {
					loadFixedPresetTextAttributes(attributes);
					startElementValue();
				}else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_SEQUENCE)) {
					mIsInput = true;
					loadInputPresetTextAttributes(attributes);
					startElementValue();
				}
			}
		}else if (nest == 3) {
			// Index 0 is the root and index 1 is the depth-2 element, so a copyField is accepted
			// only at the path sequenceFieldEntry/copySequence/copyField.
			String parent = getElementLocalName(0);
			String child = getElementLocalName(1);
			if (parent.equals(ELEMENT_NAME_ROOT)) {
				if (child.equals(ELEMENT_NAME_COPY_SEQUENCE)) {
					if (localName.equals("copyField")) {
						// The new object passed here is the one that endChildElement returns at
						// the matching end tag, where it is added to mCopyFields.
						startChildElement(uri, localName, qName, attributes,
								new FormatCopyFieldFileData());
					}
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
		// The depth is read before super.endElement, so it still counts the element being closed
		// and matches the depth that startElement saw for it.
		int nest = getNestedElementCount();
		if (nest == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_SEQUENCE)) {
					// The preset elements give their text as defaults too; a preset applied later
					// replaces it through the setters at the end of the class.
					mFixedValue = endElementValue();
				}else if (localName.equals(ELEMENT_NAME_INPUT_SEQUENCE)) {
					// The text between the inputSequence tags becomes the default shown for input;
					// the fixedSequence branch above stores its text as the fixed value the same
					// way.
					mInputDefaultValue = endElementValue();
				}else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_SEQUENCE)) {
					mFixedValue = endElementValue();
				}else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_SEQUENCE)) {
					mInputDefaultValue = endElementValue();
				}
			}
		}else if (nest == 3) {
			String parent = getElementLocalName(0);
			String child = getElementLocalName(1);
			if (parent.equals(ELEMENT_NAME_ROOT)) {
				if (child.equals(ELEMENT_NAME_COPY_SEQUENCE)) {
					if (localName.equals("copyField")) {
						FormatCopyFieldFileData data = 
							(FormatCopyFieldFileData) endChildElement(uri, localName, qName);
						// Entries are appended in document order, so three copyField elements give
						// a list of three, in the order they appear.
						mCopyFields.add(data);
					}
				}
			}
		}
		// The superclass is called last so that the nesting state stays unchanged while the
		// branches above inspect it.
		super.endElement(uri, localName, qName);
	}

	/**
	 * 開始値（sequenceFieldEntryアトリビュート）を返す
	 * @return 開始値（sequenceFieldEntryアトリビュート）
	 */
	public long getMinValue() {
		return mMinValue;
	}
	/**
	 * 終端値（sequenceFieldEntryアトリビュート）を返す
	 * @return 終端値（sequenceFieldEntryアトリビュート）
	 */
	public long getMaxValue() {
		return mMaxValue;
	}
	/**
	 * 複写枚数（sequenceFieldEntryアトリビュート)を返す
	 * @return 複写枚数（sequenceFieldEntryアトリビュート)
	 */
	public int getNumberOfCopies() {
		return mNumberOfCopies;
	}
	/**
	 * シーケンス増減方向（sequenceFieldEntryアトリビュート)を返す
	 * @return シーケンス増減方向（sequenceFieldEntryアトリビュート)
	 */
	public String getDirection() {
		return mDirection;
	}
	/**
	 * シーケンス付加値（sequenceFieldEntryアトリビュート)を返す
	 * @return シーケンス付加値（sequenceFieldEntryアトリビュート)
	 */
	public int getAdditionalValue() {
		return mAdditionalValue;
	}
	/**
	 * 保管フラグ（sequenceFieldEntryアトリビュート)を返す
	 * @return 保管フラグ（sequenceFieldEntryアトリビュート)
	 */
	public boolean getRetention() {
		return mRetention;
	}
	/**
	 * フィールド名（fixedSequenceアトリビュート)を返す
	 * @return フィールド名（fixedSequenceアトリビュート)
	 */
	public String getFixedName() {
		return mFixedName;
	}
	/**
	 * 一定値（fixedSequenceエレメント)を返す
	 * @return 一定値（fixedSequenceエレメント)
	 */
	public String getFixedValue() {
		return mFixedValue;
	}
	/**
	 * 入力欄の桁数（inputSequenceアトリビュート)を返す
	 * @return 入力欄の桁数（inputSequenceアトリビュート)
	 */
	public int getInputLength() {
		return mInputLength;
	}
	/**
	 * 入力時サイズチェック（inputSequenceアトリビュート)を返す
	 * @return 入力時サイズチェック（inputSequenceアトリビュート)
	 */
	public String getInputLengthCheck() {
		return mInputLengthCheck;
	}
	/**
	 * フィールド名(inputSequenceアトリビュートを返す)
	 * @return フィールド名(inputSequenceアトリビュート)
	 */
	public String getInputName() {
		return mInputName;
	}
	/**
	 * プロテクト情報（inputSequenceアトリビュートを返す)
	 * @return プロテクト情報（inputSequenceアトリビュート)
	 */
	public boolean getProtection() {
		return mProtection;
	}
	/**
	 * デフォルト値（inputSequenceエレメント)を返す
	 * @return デフォルト値（inputSequenceエレメント)
	 */
	public String getInputDefaultValue() {
		return mInputDefaultValue;
	}
	/**
	 * 複写フィールド名（copySequenceアトリビュート)を返す
	 * @return 複写フィールド名（copySequenceアトリビュート)
	 */
	public String getCopyName() {
		return mCopyName;
	}
	/**
	 * FormatCopyFieldFileData(sequenceFieldEntryエレメントの子)
	 * のリストを返す
	 * @return FormatCopyFieldFileData(sequenceFieldEntryエレメントの子)
	 *         リスト
	 */
	public List<FormatCopyFieldFileData> getCopyFields() {
		// This returns the field's own list, so changes a caller makes are seen by this object,
		// and the next startDocument clears them.
		return mCopyFields;
	}
	/**
	 * 差し込み文字列設定番号を取得
	 * @return 差し込み文字列設定番号
	 */
	public int getPresetNumber() {
		return mPresetNumber;
	}
	/**
	 * True once an inputSequence or inputPresetSequence element has started; false when only fixed
	 * forms were read.
	 */
	public boolean getIsInput() {
		return mIsInput;
	}
	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FormatFieldEntryFileData#loadRootAttributes(org.
	 * xml.sax.Attributes)
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		// Unknown attributes are skipped; a number that fails to parse leaves the field as it was,
		// so minValue="abc" keeps 0 while minValue="0012" gives 12.
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_MIN_VALUE)) {
				try{
					mMinValue = Long.parseLong(value);
				}catch (NumberFormatException e) {
				}
			}else if (name.equals(ATTRIBUTE_NAME_MAX_VALUE)) {
				try{
					mMaxValue = Long.parseLong(value);
				}catch (NumberFormatException e) {
				}
			}else if (name.equals(ATTRIBUTE_NAME_NUMBER_OF_COPIES)) {
				try{
					// A bad numberOfCopies keeps the initial 1, and a bad additionalValue below
					// likewise keeps 1.
					mNumberOfCopies = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}else if (name.equals(ATTRIBUTE_NAME_DIRECTION)) {
				mDirection = value;
			}else if (name.equals(ATTRIBUTE_NAME_ADDITIONAL_VALUE)) {
				try{
					mAdditionalValue = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}else if (name.equals(ATTRIBUTE_NAME_RETENTION)) {
				// Retention is converted by FileData.toBoolean rather than Boolean.parseBoolean,
				// so whatever spellings that helper accepts apply here too.
				mRetention = FileData.toBoolean(value);
			}
		}
	}

	/**
	 * Reads only the name attribute of fixedSequence; its text is taken in endElement.
	 */
	private void loadFixedSequenceAttributes(Attributes attributes)
	{
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = value;
			}
		}
	}

	/*
	 * 差し込み文字情報を読み込む
	 */
	private void loadFixedPresetTextAttributes(Attributes attributes)
	{
		// Reads name into mFixedName, length into mFixedLength, lengthCheck into mFixedLengthCheck
		// and presetNumber into mPresetNumber; presetNumber="2" gives 2, which lets
		// setFixDefaultValueForPreset replace the fixed value later.
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = value;
			}
			if (name.equals(ATTRIBUTE_NAME_FIXED_PRESET_LENGTH)) {
				try{
					mFixedLength = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}else if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mFixedLengthCheck = value;
			}else if (name.equals(ATTRIBUTE_NAME_PRESET_NUMBER_NAME)) {
				try{
					mPresetNumber = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			}else if (name.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = value;
			}
		}
	}

	/*
	 * 入力欄の桁数（inputSequanceアトリビュート)と入力時サイズチェック（inputSequanceアトリビュート)
	 * フィールド名(inputSequenceアトリビュート)とプロテクト情報（inputSequanceアトリビュート)
	 */
	private void loadInputSequenceAttributes(Attributes attributes) {
		// Reads length, lengthCheck, name and protection of inputSequence; a length that fails to
		// parse keeps the earlier value, 0 at first.
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				try{
					mInputLength = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mInputLengthCheck = value;
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = value;
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_PROTECTION)) {
				mProtection = FileData.toBoolean(value);
			}

		}
	}

	/*
	 * 差し込み文字情報を読み込む
	 */
	private void loadInputPresetTextAttributes(Attributes attributes)
	{
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// On inputPresetSequence a name attribute sets mFixedName here and also mInputName in
			// the last branch of the chain below, because both constants are "name".
			if (name.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = value;
			}
			if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				try{
					mInputLength = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mInputLengthCheck = value;
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_PROTECTION)) {
				mProtection = FileData.toBoolean(value);
			} else if (name.equals(ATTRIBUTE_NAME_PRESET_NUMBER_NAME)) {
				// As on the fixed preset element, a positive presetNumber here is what later
				// enables setInputDefaultValueForPreset.
				try{
					mPresetNumber = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = value;
			}

		}
	}

	/*
	 * 複写フィールド名（copySequenceアトリビュート)を読み込む
	 */
	private void loadCopySequenceAttributes(Attributes attributes)
	{
		// Only the name of copySequence is kept; the copyField children are handled in
		// startElement.
		int nAttributes = attributes.getLength();
		for (int i = 0; i < nAttributes; i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_COPY_NAME)) {
				mCopyName = value;
			}
		}
	}

	public void setFixDefaultValueForPreset(String value)
	{
		// The value replaces the fixed text only when a positive presetNumber was parsed; with
		// presetNumber="3" it is applied, and with no presetNumber the field stays 0 and the call
		// does nothing.
		if(mPresetNumber > 0){
			mFixedValue = value;
		}
	}

	public void setInputDefaultValueForPreset(String value)
	{
		// The same rule holds for the input default: when mPresetNumber is 0 or negative, the text
		// read from the element is kept.
		if(mPresetNumber > 0){
			mInputDefaultValue = value;
		}
	}
}
