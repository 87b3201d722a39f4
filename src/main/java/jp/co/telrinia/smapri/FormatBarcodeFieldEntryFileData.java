/*
 * Collects the settings of one barcodeFieldEntry element as SAX events arrive. It keeps the root
 * attributes, the attributes of the fixed, fixed-preset, input, input-preset and copy children,
 * and the text of a fixedBarcode child. startElement and endElement branch on the nesting level
 * reported by the base class: level 1 is the root, level 2 its direct children, and level 3
 * copyField elements under copyBarcode. Each copyField is parsed by its own
 * FormatCopyFieldFileData, handed over through startChildElement and added to a list when it ends.
 * startDocument clears that list so one object can be reused for another parse, and the getters
 * expose the results afterwards.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class containing objects
 * that hold information
 * about barcode field elements
 * in a blueprint file.
 */
final class FormatBarcodeFieldEntryFileData extends FormatFieldEntryFileData {
    
	private static final long serialVersionUID = -2508865095003627525L;

	/**
	 * Public; startElement and endElement compare against it both for the root itself and, through
	 * getElementLocalName(0), as the outermost element required before any deeper element is
	 * handled.
	 */
	public static final String ELEMENT_NAME_ROOT = "barcodeFieldEntry";		//$NON-NLS-1$
    /**
     * The attribute name "length" is read from the root, from fixedBarcode/fixedPresetBarcode and
     * from inputBarcode/inputPresetBarcode; which field it fills depends only on which loader is
     * running for the current element.
     */
    private static final String ATTRIBUTE_NAME_LENGTH = "length";			//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_BARCODE_TYPE = "barcodeType";//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_CHECK_DIGIT_BEHAVIOR = "checkDigitBehavior";//$NON-NLS-1$
    private static final String ELEMENT_NAME_FIXED_BARCODE = "fixedBarcode";	//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_FIXED_START_POSITION = "startPosition";	//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_FIXED_LENGTH = "length";			//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_FIXED_FILLING = "filling";		//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_FIXED_NAME = "name";				//$NON-NLS-1$
    /**
     * fixedPresetBarcode reuses the fixed start, length, filling and name attribute names, and
     * also reads characterCheck, lengthCheck and presetNumber.
     */
    private static final String ELEMENT_NAME_FIXED_PRESET_BARCODE = "fixedPresetBarcode";	//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK = "characterCheck";	//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_INPUT_LENGTH_CHECK = "lengthCheck";		//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_PRESET_NUMBER_NAME = "presetNumber";		//$NON-NLS-1$
    private static final String ELEMENT_NAME_INPUT_BARCODE = "inputBarcode";	//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_INPUT_START_POSITION = "startPosition";	//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";			//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_INPUT_FILLING = "filling";		//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";				//$NON-NLS-1$
    private static final String ELEMENT_NAME_INPUT_PRESET_BARCODE = "inputPresetBarcode";//$NON-NLS-1$
    private static final String ELEMENT_NAME_COPY_BARCODE = "copyBarcode";		//$NON-NLS-1$
    private static final String ATTRIBUTE_NAME_COPY_NAME = "name";				//$NON-NLS-1$

    /**
     * Numeric fields default to 0 and string fields to empty, and they keep these values when an
     * attribute is absent or, for numbers, not a valid decimal integer.
     */
    private int mLength = 0;
    private String mBarcodeType = "";		//$NON-NLS-1$
    private String mCheckDigitBehavior = "";//$NON-NLS-1$
    private int mFixedStartPosition = 0;
    private int mFixedLength = 0;
    private String mFixedFilling = "";  	//$NON-NLS-1$
    private String mFixedName = "";			//$NON-NLS-1$
    /**
     * Filled from the text content of fixedBarcode when that element ends, or replaced later by
     * setFixDefaultValueForPreset.
     */
    private String mFixedValue = "";		//$NON-NLS-1$
    private String mFixedCharacterCheck = "";		//$NON-NLS-1$
    private String mFixedLengthCheck = "";			//$NON-NLS-1$
    private int mInputStartPosition = 0;
    private int mInputLength = 0;
    private String mInputCharacterCheck = "";		//$NON-NLS-1$
    private String mInputLengthCheck = "";			//$NON-NLS-1$
    private String mInputFilling = "";	//$NON-NLS-1$
    private String mInputName = "";		//$NON-NLS-1$
    private String mCopyName = "";		//$NON-NLS-1$
    /**
     * One entry per completed copyField under copyBarcode, in document order; cleared in
     * startDocument.
     */
    private ArrayList<FormatCopyFieldFileData> mCopyFields = new ArrayList<FormatCopyFieldFileData>();
    /**
     * Written by presetNumber on either fixedPresetBarcode or inputPresetBarcode, so whichever of
     * the two is parsed last decides the value.
     */
    private int mPresetNumber = 0;
    /**
     * Set to true when an inputBarcode or inputPresetBarcode child starts, before that child's
     * attributes are read.
     */
    private boolean mIsInput = false;

    /**
     * A constructor creates
     * a new default object of
     * {@link FormatBarcodeFieldEntryFileData FormatBarcodeFieldEntryFileData}
     * and initializes it.
     *
     */
    public FormatBarcodeFieldEntryFileData() {
        super();
    }

    @Override
    public void startDocument() throws SAXException {
        // Base document setup runs first; clearing the list then discards copyField objects left
        // from an earlier parse with this object.
        super.startDocument();

        // 子要素を初期化する。
        mCopyFields.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Delegates first so the base class records the current element; the level read next
        // already includes it, which is why the root is matched at level 1.
        super.startElement(uri, localName, qName, attributes);

        // 現在の要素が下記のいずれかに該当すれば、
        // 各要素に関する処理を実施する。

        final int nestLevel = getNestedElementCount();
        if (nestLevel == 1) {
            // ROOT
            if (localName.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_ROOT)) {
                loadRootAttributes(attributes);
            }
        } else if (nestLevel == 2) {
            // ROOTの子要素
            if (getElementLocalName(0).equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_ROOT) == false)
                return;
            // Only fixedBarcode has its text content collected; the other children carry all of
            // their data in attributes.
            if (localName.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_FIXED_BARCODE)) {
                // fixedBarcode
                loadFixedBarcodeAttributes(attributes);

                // 要素値の入力を開始する。
                startElementValue();
            } else 	if (localName.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_FIXED_PRESET_BARCODE)) {
                // fixedPresetBarcode
                loadFixedPresetBarcodeAttributes(attributes);
            } else 	if (localName.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_INPUT_BARCODE)) {
                // inputBarcode
                mIsInput = true;
                loadInputBarcodeAttributes(attributes);
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_COPY_BARCODE)) {
                // copyBarcode
                loadCopyBarcodeAttributes(attributes);
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_INPUT_PRESET_BARCODE)) {
                // inputPresetBarcode
                mIsInput = true;
                loadInputPresetBarcodeAttributes(attributes);
            }
        } else if (nestLevel == 3) {
            // copyBarcodeの子要素

            // 親が下記の要素であること。
            final String nestParent0 = getElementLocalName(0);
            final String nestParent1 = getElementLocalName(1);
            // Both ancestors must match: for example root/copyBarcode/copyField is parsed, while
            // root/inputBarcode/copyField is ignored.
            if (nestParent0.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_ROOT) == false
                    || nestParent1.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_COPY_BARCODE) == false)
                return;
            // The new FormatCopyFieldFileData receives this subtree; endElement at the same level
            // retrieves it with endChildElement and adds it to mCopyFields.
            if (localName.equals("copyField")) {	//$NON-NLS-1$
                // copyField
                startChildElement(uri, localName, qName, attributes, new FormatCopyFieldFileData());
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        // 現在の要素が下記のいずれかに該当すれば、
        // 各要素に関する処理を実施する。
        final int nestLevel = getNestedElementCount();
        // The level is read before super.endElement, so it equals the level startElement saw for
        // the same element; a fixedBarcode end pairs with startElementValue and stores the
        // collected text in mFixedValue.
        if (nestLevel == 2) {
            // ROOTの子要素
            if (getElementLocalName(0).equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_ROOT)
                    && localName.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_FIXED_BARCODE)) {
                // 要素値の入力を終了する。
                mFixedValue = endElementValue();
            }
        } else if (nestLevel == 3) {
            // copyBarcodeの子要素

            // 親が下記の要素であること。
            final String nestParent0 = getElementLocalName(0);
            final String nestParent1 = getElementLocalName(1);
            // Same ancestor test as in startElement, so the object cast back here is the one whose
            // start was passed to startChildElement.
            if (nestParent0.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_ROOT)
                    && nestParent1.equals(FormatBarcodeFieldEntryFileData.ELEMENT_NAME_COPY_BARCODE)
                    && localName.equals("copyField")) {	//$NON-NLS-1$
                // 要素の入力を終了する。
                final FormatCopyFieldFileData element = (FormatCopyFieldFileData)endChildElement(uri, localName, qName);

                // 入力された要素オブジェクトをコレクションに追加する。
                mCopyFields.add(element);
            }
        }
        // Called last so the base class removes the current element only after the level checks
        // above have used it.
        super.endElement(uri, localName, qName);
    }

    /**
     * @return the mLength
     */
    public int getLength() {
        return mLength;
    }

    /**
     * @return the mBarcodeType
     */
    public String getBarcodeType() {
        return mBarcodeType;
    }

    /**
     * @return the mCheckDigitBehavior
     */
    public String getCheckDigitBehavior() {
        return mCheckDigitBehavior;
    }

    /**
     * @return the mFixedStartPosition
     */
    public int getFixedStartPosition() {
        return mFixedStartPosition;
    }

    /**
     * @return the mFixedLength
     */
    public int getFixedLength() {
        return mFixedLength;
    }

    /**
     * @return the mFixedFilling
     */
    public String getFixedFilling() {
        return mFixedFilling;
    }

    /**
     * @return the mFixedName
     */
    public String getFixedName() {
        return mFixedName;
    }

    /**
     * @return the mFixedValue
     */
    public String getFixedValue() {
        return mFixedValue;
    }

    /**
     * @return the mInputStartPosition
     */
    public int getInputStartPosition() {
        return mInputStartPosition;
    }

    /**
     * @return the mInputLength
     */
    public int getInputLength() {
        return mInputLength;
    }

    /**
     * @return the mInputCharacterCheck
     */
    public String getInputCharacterCheck() {
        return mInputCharacterCheck;
    }

    /**
     * @return the mInputLengthCheck
     */
    public String getInputLengthCheck() {
        return mInputLengthCheck;
    }

    /**
     * @return the mInputFilling
     */
    public String getInputFilling() {
        return mInputFilling;
    }

    /**
     * @return the mInputName
     */
    public String getInputName() {
        return mInputName;
    }

    /**
     * @return the mCopyName
     */
    public String getCopyName() {
        return mCopyName;
    }

    /**
     * @return the mCopyFields
     */
    public List<FormatCopyFieldFileData> getCopyFields() {
        // Returns the internal list itself, not a copy, so changes made by a caller show in this
        // object.
        return mCopyFields;
    }

    /**
     * @return the mPresetNumber
     */
    public int getPresetNumber() {
        return mPresetNumber;
    }

    /**
     * @return the mIsInput
     */
    public boolean getIsInput() {
        return mIsInput;
    }

    @Override
    protected void loadRootAttributes(Attributes attributes) {
        // Base attributes are read first, then the barcode-specific ones from the same attribute
        // list.
        super.loadRootAttributes(attributes);

        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            // Attributes are matched by local name; unknown names are skipped, and if a name were
            // repeated the later value would remain.
            if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_LENGTH)) {
                try {
                    // A non-numeric value such as length="12a" is ignored and mLength keeps its
                    // prior value, 0 by default.
                    mLength = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_BARCODE_TYPE)) {
                mBarcodeType = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_CHECK_DIGIT_BEHAVIOR)) {
                mCheckDigitBehavior = value;
            }
        }
    }

    /**
     * Reads startPosition, length, filling and name of fixedBarcode;
     * loadFixedPresetBarcodeAttributes writes the same fields, so when both children are present
     * the later one wins for every attribute it carries.
     */
    private void	loadFixedBarcodeAttributes(Attributes attributes) {
        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_START_POSITION)) {
                try {
                    mFixedStartPosition = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_LENGTH)) {
                try {
                    mFixedLength = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_FILLING)) {
                mFixedFilling = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_NAME)) {
                mFixedName = value;
            }
        }
    }

    /**
     * Same as loadFixedBarcodeAttributes, but also stores characterCheck and lengthCheck in the
     * fixed-side check fields and presetNumber in mPresetNumber.
     */
    private void	loadFixedPresetBarcodeAttributes(Attributes attributes) {
        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_START_POSITION)) {
                try {
                    mFixedStartPosition = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_LENGTH)) {
                try {
                    mFixedLength = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK)) {
                mFixedCharacterCheck = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
                mFixedLengthCheck = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_FILLING)) {
                mFixedFilling = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_FIXED_NAME)) {
                mFixedName = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_PRESET_NUMBER_NAME)) {
                // An unparsable presetNumber leaves mPresetNumber unchanged, and
                // setFixDefaultValueForPreset then acts on that unchanged value.
                try {
                    mPresetNumber = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            }
        }
    }

    /**
     * Reads the input-side start, length, checks, filling and name; inputPresetBarcode fills the
     * same fields, so the last of the two children in the document wins.
     */
    private void	loadInputBarcodeAttributes(Attributes attributes) {
        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_START_POSITION)) {
                try {
                    mInputStartPosition = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_LENGTH)) {
                try {
                    mInputLength = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK)) {
                mInputCharacterCheck = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
                mInputLengthCheck = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_FILLING)) {
                mInputFilling = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_NAME)) {
                mInputName = value;
            }
        }
    }

    /**
     * Same as loadInputBarcodeAttributes plus presetNumber, which shares mPresetNumber with
     * fixedPresetBarcode.
     */
    private void	loadInputPresetBarcodeAttributes(Attributes attributes) {
        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_START_POSITION)) {
                try {
                    mInputStartPosition = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_LENGTH)) {
                try {
                    mInputLength = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK)) {
                mInputCharacterCheck = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
                mInputLengthCheck = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_FILLING)) {
                mInputFilling = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_INPUT_NAME)) {
                mInputName = value;
            } else if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_PRESET_NUMBER_NAME)) {
                try {
                    mPresetNumber = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // パースに失敗しても無視する。
                }
            }
        }
    }

    /**
     * Only the name attribute is taken here; the copyField children are parsed separately through
     * startChildElement.
     */
    private void	loadCopyBarcodeAttributes(Attributes attributes) {
        final int attributesLength = attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName = attributes.getLocalName(i);
            String value = attributes.getValue(i);
            if (localName.equals(FormatBarcodeFieldEntryFileData.ATTRIBUTE_NAME_COPY_NAME)) {
                mCopyName = value;
            }
        }
    }

    /**
     * バーコード要素に対してデフォルト値を設定する。
     * このメソッドは、バーコードが「プリセット」番号が指定されている場合のみ有効であり、
     * 「プリセット」番号が未指定の場合は、引数に指定された値が設定されることはない。
     *
     * @param defaultValue プリセットに対して指定するデフォルト値
     */
    public void setFixDefaultValueForPreset(String defaultValue) {
        // Any positive preset number, from either preset child, enables the replacement:
        // presetNumber="2" replaces mFixedValue, while 0, a negative number or a missing or
        // unparsable attribute leaves the value read from fixedBarcode.
        if (mPresetNumber > 0)
            mFixedValue = defaultValue;
    }

}
