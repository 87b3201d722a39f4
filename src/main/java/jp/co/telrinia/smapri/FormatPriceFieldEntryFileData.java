/*
 * Holds the settings of one price field read from an XML definition through SAX events. The root
 * element's attributes give the currency and number-format options, and one child element gives a
 * fixed price, an input price, a fixed or input preset price, or a calculation. startElement picks
 * the matching private attribute loader by nesting depth and element name. For the four
 * value-bearing children it also starts text collection, which endElement finishes into the fixed
 * value or the input default value. After parsing, the getters expose the stored values, and the
 * two preset setters can replace the collected text when a positive preset number was read.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Element and attribute names are compared with equals against SAX local names, so matching is
 * case-sensitive. Several attribute constants share the same text, such as the two length
 * constants and the two name constants. Which field receives a value depends only on the element
 * that carries it.
 */
final class FormatPriceFieldEntryFileData extends FormatFieldEntryFileData {
	public static final String ELEMENT_NAME_ROOT = "priceFieldEntry";
	private static final String ELEMENT_NAME_FIXED_PRICE =
			"fixedPrice";
	private static final String ATTRIBUTE_NAME_FIXED_NAME = "name";
	private static final String ELEMENT_NAME_FIXED_PRESET_PRICE =
			"fixedPresetPrice";
	private static final String ATTRIBUTE_NAME_FIXED_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_PRESET_NUMBER_NAME =
			"presetNumber";
	private static final String ELEMENT_NAME_INPUT_PRICE = "inputPrice";
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_INPUT_MIN_VALUE = "minValue";
	private static final String ATTRIBUTE_NAME_INPUT_MAX_VALUE = "maxValue";
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
	private static final String ELEMENT_NAME_INPUT_PRESET_PRICE =
			"inputPresetPrice";
	private static final String ELEMENT_NAME_PRICE_CALCULATION =
			"priceCalculation";
	private static final String ATTRIBUTE_NAME_CALCULATION = "calculation";
	private static final String ATTRIBUTE_NAME_ROUNDING_METHOD =
			"roundingMethod";
	private static final String ATTRIBUTE_NAME_ROUNDING_PLACE = "roundingPlace";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_1_ID_NUMBER =
			"calculationResultField1IdNumber";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_1_NAME =
			"calculationResultField1Name";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_2_ID_NUMBER =
			"calculationResultField2IdNumber";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_2_NAME =
			"calculationResultField2Name";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_3_ID_NUMBER =
			"calculationResultField3IdNumber";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_3_NAME =
			"calculationResultField3Name";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_4_ID_NUMBER =
			"calculationResultField4IdNumber";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_4_NAME =
			"calculationResultField4Name";
	private static final String ATTRIBUTE_NAME_CURRENCY_SYMBOL =
			"currencySymbol";
	private static final String ATTRIBUTE_NAME_CURRENCY_SYMBOL_POSITION =
			"currencySymbolPosition";
	private static final String ATTRIBUTE_NAME_GROUP_SEPARATOR =
			"groupSeparator";
	private static final String ATTRIBUTE_NAME_DIGIT_GROUPING_SEPARATOR_ADDITION =
			"digitGroupingSeparatorAddition";
	private static final String ATTRIBUTE_NAME_DECIMAL_SEPARATOR =
			"decimalSeparator";
	private static final String ATTRIBUTE_NAME_DECIMAL_PLACES = "decimalPlaces";

	private static final long serialVersionUID = 7560515201185601012L;

	// フィールド
	// 共通
	private String mCurrencySymbol = "\u00a5";
	/**
	 * These defaults hold when the root element omits an attribute: the symbol is the yen sign,
	 * the position is empty, grouping uses a comma and is switched off, the decimal separator is a
	 * period, and zero decimal places are shown.
	 */
	private String mCurrencySymbolPosition = "";
	private String mGroupSeparator = ",";
	private boolean mDigitGroupingSeparatorAddition = false;
	private String mDecimalSeparator = ".";
	private int mDecimalPlaces = 0;
	private String mFixedName = "";					// 固定印字データ
	private String mFixedValue = "";				// 固定値
	private int mInputLength = 0;					// 入力のみの場合の設定値
	private int mFixedLength = 0;					// 固定値のみの場合の設定値
	/**
	 * Bounds come from minValue and maxValue attributes and are null when the attribute is absent.
	 * Text that BigDecimal cannot parse also resets the bound to null rather than keeping an
	 * earlier value.
	 */
	private BigDecimal mFixedMinValue = null;
	private BigDecimal mFixedMaxValue = null;
	private BigDecimal mInputMinValue = null;
	private BigDecimal mInputMaxValue = null;
	private String mInputName = "";
	private String mInputDefaultValue = "";		// 入力項目デフォルト値
	// 計算時
	private String mCalculation = "";
	private String mRoundingMethod = "";
	private String mRoundingPlace = "";
	private int mCalculationResultField1IdNumber = 0;
	private String mCalculationResultField1Name = "";
	private int mCalculationResultField2IdNumber = 0;
	private String mCalculationResultField2Name = "";
	private int mCalculationResultField3IdNumber = 0;
	private String mCalculationResultField3Name = "";
	private int mCalculationResultField4IdNumber = 0;
	private String mCalculationResultField4Name = "";
	// プリセット時
	private int mPresetNumber = 0;
	/**
	 * Set to true when an inputPrice or inputPresetPrice element starts. As a private field that
	 * this class only ever assigns true, it never returns to false once set.
	 */
	private boolean mIsInput = false;

	// コンストラクタ
	public FormatPriceFieldEntryFileData() {
	}

	// XMLイベントハンドラ
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The base handler runs first, so the nesting count read next already includes this
		// element. That is why the root matches at count 1 and its direct children at count 2.
		super.startElement(uri, localName, qName, attributes);
		int ik = getNestedElementCount();
		if (ik == 1) {
			// 第一階層
			// <priceFieldEntry>
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// <priceFieldEntry>属性
				loadRootAttributes(attributes);
				return;
			}
		} else if (ik == 2) {
			// Children are recognised only when the outermost element is priceFieldEntry. Deeper
			// elements, or elements under another root, have no effect beyond the base handler.
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// 第二階層
				if (localName.equals(ELEMENT_NAME_FIXED_PRICE)) {
					// <fixedPrice>
					loadFixedPriceAttributes(attributes);
					// Starts collecting the element's text, which endElement reads back into
					// mFixedValue when the matching close tag arrives.
					startElementValue();
					return;
				} else if (localName.equals(ELEMENT_NAME_INPUT_PRICE)) {
					// <inputPrice>
					mIsInput = true;
					loadInputPriceAttributes(attributes);
					startElementValue();
					return;
				} else if (localName.equals(ELEMENT_NAME_PRICE_CALCULATION)) {
					// <priceCalculation>
					loadPriceCalculationAttributes(attributes);
					// No text collection is started here, so any text inside priceCalculation is
					// not stored; only its attributes are kept.
					return;
				} else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_PRICE)) {
					// <fixedPresetPrice>
					loadFixedPresetPriceAttributes(attributes);
					startElementValue();
					return;
				} else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_PRICE)) {
					// <inputPresetPrice>
					mIsInput = true;
					loadInputPresetPriceAttributes(attributes);
					startElementValue();
					return;
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The depth test runs before super.endElement, so the element being closed is still
		// counted at depth 2, matching the depth used in startElement.
		if (getNestedElementCount() == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// 第二階層
				if (localName.equals(ELEMENT_NAME_FIXED_PRICE)) {
					// <fixedPrice>
		    		mFixedValue = endElementValue();
				} else if (localName.equals(ELEMENT_NAME_INPUT_PRICE)) {
					// <inputPrice>
		    		mInputDefaultValue = endElementValue();
				} else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_PRICE)) {
					// <fixedPresetPrice>
					mFixedValue = endElementValue();
				} else if (localName.equals(ELEMENT_NAME_INPUT_PRESET_PRICE)) {
					// <inputPresetPrice>
					mInputDefaultValue = endElementValue();
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	// getter
	public String getCurrencySymbol() {
		return mCurrencySymbol;
	}

	public String getCurrencySymbolPosition() {
		return mCurrencySymbolPosition;
	}

	public String getGroupSeparator() {
		return mGroupSeparator;
	}

	public boolean getDigitGroupingSeparatorAddition() {
		return mDigitGroupingSeparatorAddition;
	}

	public String getDecimalSeparator() {
		return mDecimalSeparator;
	}

	public int getDecimalPlaces() {
		return mDecimalPlaces;
	}

	public String getFixedName() {
		return mFixedName;
	}

	/**
	 * Text of fixedPrice or fixedPresetPrice, or the preset override if one was applied; an empty
	 * string if neither element appeared.
	 */
	public String getFixedValue() {
		return mFixedValue;
	}

	public int getInputLength() {
		return mInputLength;
	}

	public BigDecimal getInputMinValue() {
		return mInputMinValue;
	}

	public BigDecimal getInputMaxValue() {
		return mInputMaxValue;
	}

	public String getInputName() {
		return mInputName;
	}

	/**
	 * Text of inputPrice or inputPresetPrice, or the preset override; an empty string if neither
	 * element appeared.
	 */
	public String getInputDefaultValue() {
		return mInputDefaultValue;
	}

	public String getCalculation() {
		return mCalculation;
	}

	public String getRoundingMethod() {
		return mRoundingMethod;
	}

	public String getRoundingPlace() {
		return mRoundingPlace;
	}

	public int getCalculationResultField1IdNumber() {
		return mCalculationResultField1IdNumber;
	}

	public String getCalculationResultField1Name() {
		return mCalculationResultField1Name;
	}

	public int getCalculationResultField2IdNumber() {
		return mCalculationResultField2IdNumber;
	}

	public String getCalculationResultField2Name() {
		return mCalculationResultField2Name;
	}

	public int getCalculationResultField3IdNumber() {
		return mCalculationResultField3IdNumber;
	}

	public String getCalculationResultField3Name() {
		return mCalculationResultField3Name;
	}

	public int getCalculationResultField4IdNumber() {
		return mCalculationResultField4IdNumber;
	}

	public String getCalculationResultField4Name() {
		return mCalculationResultField4Name;
	}

	/**
	 * Zero unless a preset element carried a parsable presetNumber. The two preset setters act
	 * only when this value is above zero.
	 */
	public int getPresetNumber() {
		return mPresetNumber;
	}

	public boolean getIsInput() {
		return mIsInput;
	}

	// <priceFieldEntry>属性
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// 基底クラス
		super.loadRootAttributes(attributes);
		// このクラス
		int ik = attributes.getLength();
		// Attribute names not listed below are skipped, so their defaults stay in place after the
		// base class has read its own root attributes.
		for (int i = 0; i < ik; i ++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_CURRENCY_SYMBOL)) {
				mCurrencySymbol = value;
			} else if (name.equals(ATTRIBUTE_NAME_CURRENCY_SYMBOL_POSITION)) {
				mCurrencySymbolPosition = value;
			} else if (name.equals(ATTRIBUTE_NAME_GROUP_SEPARATOR)) {
				mGroupSeparator = value;
			} else if (name.equals(ATTRIBUTE_NAME_DIGIT_GROUPING_SEPARATOR_ADDITION)) {
				mDigitGroupingSeparatorAddition = toBoolean(value);
			} else if (name.equals(ATTRIBUTE_NAME_DECIMAL_SEPARATOR)) {
				mDecimalSeparator = value;
			} else if (name.equals(ATTRIBUTE_NAME_DECIMAL_PLACES)) {
				// 例外処理必要
				try {
					// A non-numeric value such as "two" is swallowed and leaves the previous
					// value, 0 by default, while "2" gives 2. Negative numbers are accepted as
					// written.
					mDecimalPlaces = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			}
		}
	}

	// <fixedPrice>属性
	private void loadFixedPriceAttributes(Attributes attributes) {
		int ik = attributes.getLength();
		for (int i = 0; i < ik; i ++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// Only the name attribute is read for fixedPrice; the length, bounds and preset number
			// are read only by the preset loaders.
			if (name.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = value;
			}
		}
	}

	// <fixedPresetPrice>属性
	private void loadFixedPresetPriceAttributes(Attributes attributes) {
		int ik = attributes.getLength();
		for (int i = 0; i < ik; i ++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// fixedPresetPrice reads its length, bounds, preset number and name. The bounds use
			// the same minValue and maxValue attribute names as inputPrice but are stored in the
			// fixed-value fields.
			if (name.equals(ATTRIBUTE_NAME_FIXED_LENGTH)) {
				// 例外処理必要
				try {
					mFixedLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_MIN_VALUE)) {
				// 例外処理必要
				try {
					// BigDecimal accepts forms such as "100", "-5.25" or "1.5E2", the last being
					// 150. Anything else sets the bound to null.
					mFixedMinValue = new BigDecimal(value);
				} catch (NumberFormatException e) {
					mFixedMinValue = null;
				}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_MAX_VALUE)) {
				// 例外処理必要
				try {
					mFixedMaxValue = new BigDecimal(value);
				} catch (NumberFormatException e) {
					mFixedMaxValue = null;
				}
			} else if (name.equals(ATTRIBUTE_NAME_PRESET_NUMBER_NAME)) {
				// 例外処理必要
				try {
					// A parse failure keeps the previous preset number, which stays 0 unless set
					// earlier, so the preset setters remain disabled.
					mPresetNumber = Integer.parseInt(value);
				}catch(NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_NAME)) {
				mFixedName = value;
			}
		}
	}

	// <inputPrice>属性
	private void loadInputPriceAttributes(Attributes attributes) {
		int ik = attributes.getLength();
		for (int i = 0; i < ik; i ++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// An integer length is stored as given; text that is not an integer keeps the old
			// length, 0 by default.
			if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				// 例外処理必要
				try {
					mInputLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_MIN_VALUE)) {
				// 例外処理必要
					try {
						mInputMinValue = new BigDecimal(value);
					} catch (NumberFormatException e) {
						mInputMinValue = null;
					}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_MAX_VALUE)) {
				// 例外処理必要
				try {
					mInputMaxValue = new BigDecimal(value);
				} catch (NumberFormatException e) {
					mInputMaxValue = null;
				}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = value;
			}
		}
	}

	// <inputPresetPrice>属性
	private void loadInputPresetPriceAttributes(Attributes attributes) {
		// Reads the same attributes as the inputPrice loader plus presetNumber, and a positive
		// presetNumber is what enables the input default override.
		int ik = attributes.getLength();
		for (int i = 0; i < ik; i ++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				// 例外処理必要
				try {
					mInputLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_MIN_VALUE)) {
				// 例外処理必要
					try {
						mInputMinValue = new BigDecimal(value);
					} catch (NumberFormatException e) {
						mInputMinValue = null;
					}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_MAX_VALUE)) {
				// 例外処理必要
				try {
					mInputMaxValue = new BigDecimal(value);
				} catch (NumberFormatException e) {
					mInputMaxValue = null;
				}
			} else if (name.equals(ATTRIBUTE_NAME_PRESET_NUMBER_NAME)) {
				// 例外処理必要
				try {
					mPresetNumber = Integer.parseInt(value);
				}catch(NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = value;
			}
		}
	}

	// <priceCalculation>属性
	private void loadPriceCalculationAttributes(Attributes attributes) {
		int ik = attributes.getLength();
		for (int i = 0; i < ik; i ++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// The calculation, rounding method and rounding place are kept as raw strings; nothing
			// here checks them against allowed values.
			if (name.equals(ATTRIBUTE_NAME_CALCULATION)) {
				mCalculation = value;
			} else if (name.equals(ATTRIBUTE_NAME_ROUNDING_METHOD)) {
				mRoundingMethod = value;
			} else if (name.equals(ATTRIBUTE_NAME_ROUNDING_PLACE)) {
				mRoundingPlace = value;
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_1_ID_NUMBER)) {
				// 例外処理必要
					try {
						// Each result field pairs an integer id with a name. A malformed id leaves
						// that id at 0 while its name is still stored.
						mCalculationResultField1IdNumber = Integer.parseInt(value);
					} catch (NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_1_NAME)) {
				mCalculationResultField1Name = value;
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_2_ID_NUMBER)) {
				// 例外処理必要
				try {
					mCalculationResultField2IdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_2_NAME)) {
				mCalculationResultField2Name = value;
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_3_ID_NUMBER)) {
				// 例外処理必要
				try {
					mCalculationResultField3IdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_3_NAME)) {
				mCalculationResultField3Name = value;
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_4_ID_NUMBER)) {
				// 例外処理必要
				try {
					mCalculationResultField4IdNumber = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			} else if (name.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_4_NAME)) {
				mCalculationResultField4Name = value;
			}
		}
	}

	/**
	 * プリセット時にデフォルト値を上書きする
	 *
	 * @param value デフォルト値
	 */
	public void setFixDefaultValueForPreset(String value) {
		//プリセットのフォーマット定義ファイルのみ
		if (mPresetNumber > 0) {
			// Only takes effect when a positive presetNumber was parsed: presetNumber="3" lets the
			// value replace mFixedValue, while an absent or "0" one makes the call do nothing.
			// Call it after parsing, because closing the preset element overwrites mFixedValue
			// with its text.
			mFixedValue = value;
		}
	}

	/**
	 * プリセット時にデフォルト値を上書きする
	 *
	 * @param value デフォルト値
	 */
	public void setInputDefaultValueForPreset(String value) {
		//プリセットのフォーマット定義ファイルのみ
		if (mPresetNumber > 0) {
			// The input default follows the same rule: the call is ignored while mPresetNumber is
			// 0 or negative. If it is called before the inputPresetPrice element closes,
			// endElement replaces the value again.
			mInputDefaultValue = value;
		}
	}
}
