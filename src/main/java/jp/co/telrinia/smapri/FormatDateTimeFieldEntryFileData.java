/*
 * Collects the settings of one dateTimeFieldEntry element from SAX events: the root's own
 * attributes, plus the attributes and, for some, the text of five possible child elements. At
 * nesting count 1 startElement loads the root attributes; at count 2, under that root, it sends
 * each known child name to its own load method, and for the fixed, preset-fixed and
 * alternative-text children calls startElementValue so that endElement can take the text with
 * endElementValue. The fixed and preset-fixed children write the same unit, input, idNumber and
 * value fields, so when both appear, the attributes each one carries overwrite the earlier ones
 * and the one closed last sets the value. After parsing, setFixedDefaultValueForPreset can replace
 * the fixed value, but only when a preset child gave a positive PresetNumber.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * フォーマットの日付時刻フィールドデータ部のXMLデータ構造を示すクラス
 */
final class FormatDateTimeFieldEntryFileData
        extends FormatFieldEntryFileData {

    /** ルートエレメント名 */
    public static final String ELEMENT_NAME_ROOT =
            "dateTimeFieldEntry";

    /** 固定日時加算値エレメント名 */
    private static final String ELEMENT_NAME_FIXED_DATE_TIME_ADDITIONAL_VALUE =
            "fixedDateTimeAdditionalValue";

    /** プリセットに対応した固定日時加算値エレメント名 */
    private static final String ELEMENT_NAME_FIXED_PRESET_DATE_TIME_ADDITIONAL_VALUE =
            "fixedPresetDateTimeAdditionalValue";

    /** コピー日時加算値エレメント名 */
    private static final String ELEMENT_NAME_COPY_DATE_TIME_ADDITIONAL_VALUE =
            "copyDateTimeAdditionalValue";

    /** 日時代替文字エレメント名 */
    private static final String ELEMENT_NAME_DATE_TIME_ALTERNATIVE_TEXT =
            "dateTimeAlternativeText";

    /** 日時他フィールドエレメント名 */
    private static final String ELEMENT_NAME_DATE_TIME_ANOTHER_FIELD =
            "dateTimeAnotherField";

    /** format属性名 */
    private static final String ATTRIBUTE_NAME_FORMAT =
            "format";

    /** eraAdditionalValue属性名 */
    private static final String ATTRIBUTE_NAME_ERA_ADDITIONAL_VALUE =
            "eraAdditionalValue";

    /** name属性名 */
    private static final String ATTRIBUTE_NAME_NAME =
            "name";

    /** filling属性名 */
    private static final String ATTRIBUTE_NAME_FILLING =
            "filling";

    /** hourFilling属性名 */
    private static final String ATTRIBUTE_NAME_HOUR_FILLING =
            "hourFilling";

    /** minuteFilling属性名 */
    private static final String ATTRIBUTE_NAME_MINUTE_FILLING =
            "minuteFilling";
    
    /** realTimePrinting属性名 */
    private static final String ATTRIBUTE_NAME_REAL_TIME_PRINTING =
            "realTimePrinting";

    /** display属性名 */
    private static final String ATTRIBUTE_NAME_DISPLAY =
            "display";

    /** unit属性名(固定日時加算値) */
    private static final String ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_UNIT =
            "unit";

    /** input属性名(固定日時加算値) */
    private static final String ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_INPUT =
            "input";

    /** idNumber属性名(固定日時加算値) */
    private static final String ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_ID_NUMBER =
            "idNumber";

    /** unit属性名(コピー日時加算値) */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_UNIT =
            "unit";

    /** input属性名(コピー日時加算値) */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_INPUT =
            "input";

    /** idNumber属性名(コピー日時加算値) */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_ID_NUMBER =
            "idNumber";

    /** copyFieldIdNumber属性名(コピー日時加算値) */
    private static final String ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_COPY_FIELD_ID_NUMBER =
            "copyFieldIdNumber";

    /** enabled属性名(日時代替文字) */
    private static final String ATTRIBUTE_NAME_ALTERNATIVE_TEXT_ENABLED =
            "enabled";

    /** idNumber属性名(日時他フィールド) */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_ID_NUMBER =
            "idNumber";

    /** format属性名(日時他フィールド) */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_FORMAT =
            "format";

    /** filling属性名(日時他フィールド) */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_FILLING =
            "filling";

    /** hourFilling属性名(日時他フィールド) */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_HOUR_FILLING =
            "hourFilling";

    /** minuteFilling属性名(日時他フィールド) */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_MINUTE_FILLING =
            "minuteFilling";

    /** PresetNumber属性名 */
    private static final String ATTRIBUTE_NAME_ANOTHER_FIELD_PRESET_NUMBER =
            "PresetNumber";

    /** format属性値 */
    private String mFormat =
            "";

    /** eraAdditionalValue属性値 */
    private int mEraAdditionalValue =
            0;

    /** name属性値 */
    private String mName =
            "";

    /** filling属性値 */
    private String mFilling =
            "";

    /** hourFilling属性値 */
    private String mHourFilling =
            "";

    /** minuteFilling属性値 */
    private String mMinuteFilling =
            "";
    
    /** realTimePrinting属性値 */
    private boolean mRealTimePrinting =
            false;

    /** display属性値 */
    private boolean mDisplay =
            false;

    /** unit属性値(固定日時加算値) */
    private String mFixedAdditionalValueUnit =
            "";

    /** input属性値(固定日時加算値) */
    private boolean mFixedAdditionalValueInput =
            false;

    /** idNumber属性値(固定日時加算値) */
    private int mFixedAdditionalValueIdNumber =
            0;

    /** 固定日時加算値エレメントの値 */
    private String mFixedAdditionalValue =
            "";

    /** unit属性値(コピー日時加算値) */
    private String mCopyAdditionalValueUnit =
            "";

    /** input属性値(コピー日時加算値) */
    private boolean mCopyAdditionalValueInput =
            false;

    /** idNumber属性値(コピー日時加算値) */
    private int mCopyAdditionalValueIdNumber =
            0;

    /** copyFieldIdNumber属性値(コピー日時加算値) */
    private int mCopyAdditionalValueCopyFieldIdNumber =
            0;

    /** enabled属性値(日時代替文字) */
    private boolean mAlternativeTextEnabled =
            false;

    /** 日時代替文字エレメントの値 */
    private String mAlternativeText =
            "";

    /** idNumber属性値(日時他フィールド) */
    private int mAnotherFieldIdNumber =
            0;

    /** format属性値(日時他フィールド) */
    private String mAnotherFieldFormat =
            "";

    /** filling属性値(日時他フィールド) */
    private String mAnotherFieldFilling =
            "";

    /** hourFilling属性値(日時他フィールド) */
    private String mAnotherFieldHourFilling =
            "";

    /** minuteFilling属性値(日時他フィールド) */
    private String mAnotherFieldMinuteFilling =
            "";

    /** PresetNumber属性値(プリセット固定日時加算値) */
    private int mPresetNumber =
            0;

    /**
     * コンストラクタ
     */
    public FormatDateTimeFieldEntryFileData() {

        // なにもしない
    }

    /*
     * (非 Javadoc)
     * @see jp.co.telrinia.smapri.FileData#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes) SAXハンドラのstartElementメソッドを再定義
     */
    @Override
    public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes attributes)
            throws SAXException {

        // The base class runs before the count is read; the switch then treats count 1 as the
        // entry element and count 2 as its direct children, and deeper elements fall to default
        // and are ignored.
        super.startElement(uri, localName, qName, attributes);

        switch (getNestedElementCount()) {

        case 1:

            // 自分を示すネスト数1の状態でstartElementが呼ばれたのなら、
            // このクラスの担当のエレメントか調べる
            if (localName.equals(ELEMENT_NAME_ROOT)) {

                // このクラスの担当なのでこのエレメントの属性値を取り込む
                loadRootAttributes(attributes);

                // ネスト数1(このクラスがルート)
                break;
            } else {

                // 自分が担当するエレメントではなかったので処理を抜ける
                return;
            }

        // Children are handled only when the name at index 0 is dateTimeFieldEntry, so a count-2
        // element under some other root is ignored.
        case 2:

            // 担当のエレメントか調べる
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
                if (localName.equals(ELEMENT_NAME_FIXED_DATE_TIME_ADDITIONAL_VALUE)) {
                    // Each startElementValue here is paired with an endElementValue branch for the
                    // same name in endElement; a child that starts a value without such a branch
                    // would never have its text stored.
                    loadFixedDateTimeAdditionalValueAttributes(attributes);
                    startElementValue();
                } else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_DATE_TIME_ADDITIONAL_VALUE)) {
                    loadFixedPresetDateTimeAdditionalValueAttributes(attributes);
                    startElementValue();
                } else if (localName.equals(ELEMENT_NAME_COPY_DATE_TIME_ADDITIONAL_VALUE)) {
                    // The copy and another-field children take attributes only; startElementValue
                    // is not called for them, so any text inside is not kept.
                    loadCopyDateTimeAdditionalValueAttributes(attributes);
                } else if (localName.equals(ELEMENT_NAME_DATE_TIME_ALTERNATIVE_TEXT)) {
                    loadDateTimeAlternativeTextAttributes(attributes);
                    startElementValue();
                } else if (localName.equals(ELEMENT_NAME_DATE_TIME_ANOTHER_FIELD)) {
                    loadDateTimeAnotherFieldAttributes(attributes);
                }
            }
            // An unrecognized child name at count 2 is skipped without error.
            break;

        default:

            // 担当エレメントではないので
            // とくに処理を要しない
            break;
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.telrinia.smapri.FileData#endElement(java.lang.String, java.lang.String, java.lang.String) SAXハンドラのendElementメソッドを再定義
     */
    @Override
    public void endElement(
            String uri,
            String localName,
            String qName)
            throws SAXException {

        // ネスト数2(固定加算値エレメント等を示す)状態でendElementが
        // 呼ばれたときのみエレメントを調べる
        if (getNestedElementCount() == 2) {

            // 固定加算値エレメントかを調べる
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {

                // 固定加算値エレメントのとき
                if (localName.equals(ELEMENT_NAME_FIXED_DATE_TIME_ADDITIONAL_VALUE)) {

                    //固定加算値をエレメントの値から取り込む
                    mFixedAdditionalValue
                            = endElementValue();
                } else if (localName.equals(ELEMENT_NAME_FIXED_PRESET_DATE_TIME_ADDITIONAL_VALUE)) {
                    // Shares mFixedAdditionalValue with the plain fixed element, so whichever of
                    // the two closes last decides the value.
                    mFixedAdditionalValue = endElementValue();
                } else if (localName.equals(ELEMENT_NAME_DATE_TIME_ALTERNATIVE_TEXT)) {

                    //日時代替文字をエレメントの値から取り込む
                    mAlternativeText
                            = endElementValue();
                }
            }
        }

        // NOTICE 本クラスでは子エレメントを処理しないので
        // この下の処理は必須ではないが一応宣言どおりに実装
        super.endElement(
                uri,
                localName,
                qName);
    }

    /**
     * format属性値を取得する
     *
     * @return format属性値
     */
    public String getFormat() {

        return mFormat;
    }

    /**
     * eraAdditionalValue属性値を取得する
     *
     * @return eraAdditionalValue属性値
     */
    public int getEraAdditionalValue() {

        // Signed value parsed in loadRootAttributes; 0 when the attribute is absent or cannot be
        // parsed.
        return mEraAdditionalValue;
    }

    /**
     * name属性値を取得する
     *
     * @return name属性値
     */
    public String getName() {

        return mName;
    }

    /**
     * filling属性値を取得する
     *
     * @return filling属性値
     */
    public String getFilling() {

        return mFilling;
    }

    /**
     * hourFilling属性値を取得する
     *
     * @return hourFilling属性値
     */
    public String getHourFilling() {

        return mHourFilling;
    }

    /**
     * minuteFilling属性値を取得する
     *
     * @return minuteFilling属性値
     */
    public String getMinuteFilling() {

        return mMinuteFilling;
    }
    
    /**
     * realTimePrinting属性値を取得する
     *
     * @return realTimePrinting属性値
     */
    public boolean isRealTimePrinting() {

        // false unless the root carries a realTimePrinting attribute.
        return mRealTimePrinting;
    }

    /**
     * display属性値を取得する
     *
     * @return display属性値
     */
    public boolean getDisplay() {

        return mDisplay;
    }

    /**
     * unit属性値(固定日時加算値)を取得する
     *
     * @return unit属性値
     */
    public String getFixedAdditionalValueUnit() {

        return mFixedAdditionalValueUnit;
    }

    /**
     * input属性値(固定日時加算値)を取得する
     *
     * @return input属性値
     */
    public boolean getFixedAdditionalValueInput() {

        return mFixedAdditionalValueInput;
    }

    /**
     * idNumber属性値(固定日時加算値)を取得する
     * @return idNumber属性
     */
    public int getFixedAdditionalValueIdNumber() {

        // Shared by the fixed and preset-fixed children; the later of the two that carries
        // idNumber sets it.
        return mFixedAdditionalValueIdNumber;
    }

    /**
     * 固定加算値を取得する
     *
     * @return 固定加算値
     */
    public String getFixedAdditionalValue() {

        // Text of the fixed or preset-fixed element as returned by endElementValue, or the value
        // later given to setFixedDefaultValueForPreset; the empty string when neither applies.
        return mFixedAdditionalValue;
    }

    /**
     * unit属性値(コピー日時加算値)を取得する
     *
     * @return unit属性値
     */
    public String getCopyAdditionalValueUnit() {

        return mCopyAdditionalValueUnit;
    }

    /**
     * input属性値(コピー日時加算値)を取得する
     *
     * @return input属性値
     */
    public boolean getCopyAdditionalValueInput() {

        return mCopyAdditionalValueInput;
    }

    /**
     * idNumber属性値(コピー日時加算値)を取得する
     *
     * @return idNumber属性値
     */
    public int getCopyAdditionalValueIdNumber() {

        return mCopyAdditionalValueIdNumber;
    }

    /**
     * copyFieldIdNumber属性値(コピー日時加算値)を取得する
     *
     * @return copyFieldIdNumber属性値
     */
    public int getCopyAdditionalValueCopyFieldIdNumber() {

        // Kept apart from the fixed idNumber and from the copyField element's own number; 0 when
        // absent or unparsable.
        return mCopyAdditionalValueCopyFieldIdNumber;
    }

    /**
     * enabledを取得する
     *
     * @return enabled属性値(日時代替文字)
     */
    public boolean getAlternativeTextEnabled() {

        // true when a dateTimeAlternativeText element appeared without an enabled attribute, and
        // false when no such element appeared at all.
        return mAlternativeTextEnabled;
    }

    /**
     * 日時代替文字を取得する
     *
     * @return 日時代替文字
     */
    public String getAlternativeText() {

        return mAlternativeText;
    }

    /**
     * idNumber属性値(日時他フィールド)を取得する
     *
     * @return idNumber属性値
     */
    public int getAnotherFieldIdNumber() {

        return mAnotherFieldIdNumber;
    }

    /**
     * format属性値(日時他フィールド)を取得する
     *
     * @return format属性値
     */
    public String getAnotherFieldFormat() {

        return mAnotherFieldFormat;
    }

    /**
     * filling属性値(日時他フィールド)を取得する
     *
     * @return filling属性値
     */
    public String getAnotherFieldFilling() {

        return mAnotherFieldFilling;
    }

    /**
     * hourFilling属性値(日時他フィールド)を取得する
     *
     * @return hourFilling属性値
     */
    public String getAnotherFieldHourFilling() {

        return mAnotherFieldHourFilling;
    }

    /**
     * minuteFilling属性値(日時他フィールド)を取得する
     *
     * @return minuteFilling属性値
     */
    public String getAnotherFieldMinuteFilling() {

        return mAnotherFieldMinuteFilling;
    }

    /**
     * PresetNumber属性値を取得する
     *
     * @return PresetNumber属性値
     */
    public int getPresetNumber() {

        // Positive only if a preset-fixed element supplied a parsable PresetNumber above 0; this
        // is the value setFixedDefaultValueForPreset checks.
        return mPresetNumber;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.telrinia.smapri.FileData#loadRootAttributes(org.xml.sax.Attributes) SAXハンドラのstartElementメソッドと連動
     * ルートエレメントの属性を取り込む
     */
    @Override
    protected void loadRootAttributes(Attributes attributes) {

        // 親が取り込むルートエレメント属性を取り込む
        super.loadRootAttributes(attributes);

        int attributesLength =
                attributes.getLength();
        // Attributes are matched by local name, and names this class does not know are skipped.
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_FORMAT)) {
                mFormat =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_ERA_ADDITIONAL_VALUE)) {
                // On a bad number the field keeps its earlier value, 0 by default; a lone "+"
                // becomes the empty string after stripping and also fails to parse.
                try {
                    // A leading plus is stripped before parsing, so "+2" gives 2, while "-1" goes
                    // straight to parseInt and gives -1.
                    if (value.startsWith("+")) {
                        mEraAdditionalValue =
                                Integer.parseInt(value.substring(1));
                    } else {
                        mEraAdditionalValue =
                                Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {

                    // 数値変換に失敗するのは破損ファイル
                }
            } else if (localName.equals(ATTRIBUTE_NAME_NAME)) {
                // Text attributes are stored as given, without trimming, and may be empty.
                mName =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_FILLING)) {
                mFilling =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_HOUR_FILLING)) {
                mHourFilling =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_MINUTE_FILLING)) {
                mMinuteFilling =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_REAL_TIME_PRINTING)) {
                // The attribute text is converted by FileData.toBoolean; realTimePrinting and
                // display stay false when absent.
                mRealTimePrinting =
                        FileData.toBoolean(value);
            } else if (localName.equals(ATTRIBUTE_NAME_DISPLAY)) {
                mDisplay =
                        FileData.toBoolean(value);
            }
        }
    }

    /**
     * 固定日時加算値エレメントの属性を取り込む
     *
     * @param attributes 取り込む属性
     */
    private void loadFixedDateTimeAdditionalValueAttributes(Attributes attributes) {

        int attributesLength =
                attributes.getLength();
        // unit is stored as raw text and idNumber is parsed directly, with none of the
        // plus-stripping applied to eraAdditionalValue.
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_UNIT)) {
                mFixedAdditionalValueUnit =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_INPUT)) {
                mFixedAdditionalValueInput =
                        FileData.toBoolean(value);
            } else if (localName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_ID_NUMBER)) {
                try {
                    mFixedAdditionalValueIdNumber =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {

                    // 数値変換に失敗するのは破損ファイル
                }
            }
        }
    }
    /**
     * プリセットに対応した固定日時加算値エレメントの属性を取り込む
     *
     * @param attributes 取り込む属性
     */
    private void loadFixedPresetDateTimeAdditionalValueAttributes(Attributes attributes) {


        int attributesLength =
                attributes.getLength();
        // Repeats the fixed-element handling for unit, input and idNumber, writing the same
        // fields, and adds PresetNumber.
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_UNIT)) {
                mFixedAdditionalValueUnit =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_INPUT)) {
                mFixedAdditionalValueInput =
                        FileData.toBoolean(value);
            } else if (localName.equals(ATTRIBUTE_NAME_FIXED_ADDITIONAL_VALUE_ID_NUMBER)) {
                try {
                    mFixedAdditionalValueIdNumber =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {

                    // 数値変換に失敗するのは破損ファイル
                }
            } else if (localName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_PRESET_NUMBER)) {
                // PresetNumber stays 0 on a missing or bad value, which keeps
                // setFixedDefaultValueForPreset from acting.
                try {
                    mPresetNumber =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {

                    // 数値変換に失敗するのは破損ファイル
                }
            }
        }
    }

    /**
     * コピー日時加算値エレメントの属性を取り込む
     *
     * @param attributes 取り込む属性
     */
    private void loadCopyDateTimeAdditionalValueAttributes(Attributes attributes) {

        int attributesLength =
                attributes.getLength();
        // The attribute names match those of the fixed element, but because this method runs only
        // for the copy element, the values go to the separate copy fields.
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_UNIT)) {
                mCopyAdditionalValueUnit =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_INPUT)) {
                mCopyAdditionalValueInput =
                        FileData.toBoolean(value);
            } else if (localName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_ID_NUMBER)) {
                try {
                    mCopyAdditionalValueIdNumber =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {

                    // 数値変換に失敗するのは破損ファイル
                }
            } else if (localName.equals(ATTRIBUTE_NAME_COPY_ADDITIONAL_VALUE_COPY_FIELD_ID_NUMBER)) {
                try {
                    mCopyAdditionalValueCopyFieldIdNumber =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {

                    // 数値変換に失敗するのは破損ファイル
                }
            }
        }
    }

    /**
     * 日時代替文字エレメントの属性を取り込む
     *
     * @param attributes 取り込む属性
     */
    private void loadDateTimeAlternativeTextAttributes(Attributes attributes) {

        // The element's presence alone turns the alternative text on; only an explicit enabled
        // attribute replaces this with the result of FileData.toBoolean.
        mAlternativeTextEnabled = true;

        int attributesLength =
                attributes.getLength();
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_ALTERNATIVE_TEXT_ENABLED)) {
                mAlternativeTextEnabled =
                        FileData.toBoolean(value);
            }
        }
    }

    /**
     * 日時他フィールドエレメントの属性を取り込む
     *
     * @param attributes 取り込む属性
     */
    private void loadDateTimeAnotherFieldAttributes(Attributes attributes) {

        int attributesLength =
                attributes.getLength();
        // Only idNumber is numeric; format and the three filling values are copied as text, and a
        // bad idNumber leaves the earlier value.
        for (int i = 0; i < attributesLength; i++) {
            String localName =
                    attributes.getLocalName(i);
            String value =
                    attributes.getValue(i);
            if (localName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_ID_NUMBER)) {
                try {
                    mAnotherFieldIdNumber =
                            Integer.parseInt(value);
                } catch (NumberFormatException e) {

                    // 数値変換に失敗するのは破損ファイル
                }
            } else if (localName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_FORMAT)) {
                mAnotherFieldFormat =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_FILLING)) {
                mAnotherFieldFilling =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_HOUR_FILLING)) {
                mAnotherFieldHourFilling =
                        value;
            } else if (localName.equals(ATTRIBUTE_NAME_ANOTHER_FIELD_MINUTE_FILLING)) {
                mAnotherFieldMinuteFilling =
                        value;
            }
        }
    }
    /**
     * プリセット番号が設定されているときのみ固定加算値を設定する
     *
     * @param value 設定する固定加算値
     */
    public void setFixedDefaultValueForPreset(String value){
        // Zero, the default, and negative numbers leave the value unchanged; with PresetNumber
        // "3", a call replaces any text read from the XML with the argument, while with no preset
        // element the call does nothing.
        if (mPresetNumber>0) {
            mFixedAdditionalValue = value;            
        }
    }
    /**
     * シリアライズID
     */
    private static final long serialVersionUID =
            -3413103416779292583L;
}
