/*
 * Adapts a date/time field entry from the format file to the FieldEntry interface used for input
 * and printing. Each field has two addition settings: a fixed one, and a copy one whose value
 * comes from another field. A unit of NO_ADDITION switches a setting off, and when both are on,
 * the fixed setting wins in the value, default-value and unit lookups. Whether the user may type a
 * value depends on the per-setting input flags, and input is always numeric and required.
 * mAlternativeTextPrinting is a runtime switch that takes effect only when the file data enables
 * alternative text.
 */
package jp.co.telrinia.smapri;

/**
 * 日付・時刻フィールドのデータ項目を示す。
 */
public class DateTimeFieldEntry extends FieldEntry{
    private static final long serialVersionUID = -6131041644284397292L;
    /**
     * Runtime-only choice, not written to the file data; it starts false in the constructor.
     */
    private boolean mAlternativeTextPrinting;

    DateTimeFieldEntry(FormatDateTimeFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder finder) {
        super(fileData, formatFinder, finder);
        mAlternativeTextPrinting = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException  {
        return super.clone();
    }

    @Override
    public String getFieldName() {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();
        return fileData.getName();
    }

    /**
     * @see jp.co.telrinia.smapri.FieldEntry#getFieldPresetNumber()
     */
    @Override
    public int getFieldPresetNumber(){
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();
        return fileData.getPresetNumber();

    }

    /**
     * The input width is the digit count of the largest addition allowed for the unit of the first
     * setting that is both switched on and open to input. For example, MONTH gives a max of 99 and
     * length 2, YEAR gives 9 and length 1, and NO_ADDITION gives 0 and length 0. Unlike getValue,
     * a fixed unit with input off falls through to the copy setting here.
     */
    @Override
    public int getLength() {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();

        DateTimeAdditionalValueUnitType fixedUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
        DateTimeAdditionalValueUnitType copyUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
        boolean fixedInput = fileData.getFixedAdditionalValueInput();
        boolean copyInput = fileData.getCopyAdditionalValueInput();
        DateTimeAdditionalValueUnitType unitType;
        if (fixedUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION && fixedInput) {
            unitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
        } else if (copyUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION && copyInput) {
            unitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
        } else {
            unitType = DateTimeAdditionalValueUnitType.NO_ADDITION;
        }
        int max = getMaxAdditionalValue(unitType);

        return max <= 0 ? 0 : Integer.toString(max).length();
    }

    @Override
    public CharacterCheckType getCharacterCheckType() {
        // Numeric checking is returned for every date/time field, regardless of file data.
        return CharacterCheckType.NUMERIC;
    }

    @Override
    public LengthCheckType getLengthCheckType() {
        return LengthCheckType.INPUT_REQUIRED;
    }

    @Override
    public boolean isSetPresetDataItem() {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();
        // Preset numbers of zero or below mean no preset is set.
        return (fileData.getPresetNumber() > 0);

    }

    @Override
    public String getDefaultValue()
    {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();

        String value = "";
        DateTimeAdditionalValueUnitType fixedUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
        DateTimeAdditionalValueUnitType copyUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
        // The fixed addition takes priority, and its stored value is used even when input is off.
        if (fixedUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            value = fileData.getFixedAdditionalValue();
        } else if (copyUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            int idNumber = fileData.getCopyAdditionalValueCopyFieldIdNumber();
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();
            // Reads the current value of the field whose id the copy setting names; the last
            // constructor argument is passed as null.
            FieldValue copyValue = new FieldValue(idNumber,formatFinder,projectFinder,null);

            try {
                value = copyValue.getFieldValueString();
            } catch (FieldValueException e) {
                e.printStackTrace();
            }
        }
        
        return (value == null) ? "" : value;
    }
    
    @Override
    public String getValue() {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();
        DateTimeAdditionalValueUnitType fixedUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
        DateTimeAdditionalValueUnitType copyUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
        final String ret;
        // Returns the typed value only where the chosen setting allows input. Otherwise a fixed
        // setting yields its stored value, and a copy setting yields null, as does a field with no
        // addition. A fixed unit with input off never falls back to the copy setting's input.
        if (fixedUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            if (fileData.getFixedAdditionalValueInput()) {
            	ret = super.getValue();
            } else {
            	ret =  fileData.getFixedAdditionalValue();
            }
        } else if (copyUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            if (fileData.getCopyAdditionalValueInput()) {
            	ret = super.getValue();
            } else {
            	ret =  null;
            }
        } else {
        	ret = null;
        }
        return ret; 
    }

    /**
     * 日付・時刻設定の加算単位を取得する。
     * 固定加算の単位が設定されていればそれを優先し、無ければコピー加算の単位を取得する。
     * @return 加算単位
     */
    public DateTimeAdditionalValueUnitType getAdditionalValueUnitType()
    {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();
        final DateTimeAdditionalValueUnitType fixedUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
        final DateTimeAdditionalValueUnitType alternativeUnitType = DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
        if (fixedUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            return fixedUnitType;
        } else if(alternativeUnitType != DateTimeAdditionalValueUnitType.NO_ADDITION) {
        	return alternativeUnitType;
        } else {
        	return DateTimeAdditionalValueUnitType.NO_ADDITION;
        }
    }

    //表示するかどうかの判定
    public boolean isDisplay()
    {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();

        boolean fixedAdditionalValueInput = fileData.getFixedAdditionalValueInput();
        boolean copyAdditionalValueInput = fileData.getCopyAdditionalValueInput();
        boolean displaySend = fileData.getDisplay();
        boolean alternativeTextEnabled = fileData.getAlternativeTextEnabled();
        // Shown if either setting accepts input, the file asks for display, or alternative text is
        // enabled.
        return (fixedAdditionalValueInput || copyAdditionalValueInput || displaySend || alternativeTextEnabled);
    }

    //代替出力データ確認
    public boolean isAlternativeTextEnabled()
    {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();
        return fileData.getAlternativeTextEnabled();
    }

    //代替テキストで印字するかどうか
    public boolean getAlternativeTextPrinting()
    {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();

        // Both the file flag and the runtime switch are required, so setting the switch has no
        // effect on fields without alternative text.
        return fileData.getAlternativeTextEnabled() && mAlternativeTextPrinting;
    }

    public void setAlternativeTextPrinting(boolean alternativeTextPrinting)
    {
        mAlternativeTextPrinting = alternativeTextPrinting;
    }

    public String getAlternativeText()
    {
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();

        return fileData.getAlternativeText();
    }

    @Override
    public boolean isInputItem(){
        FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();

        boolean fixedAdditionalValueInput = fileData.getFixedAdditionalValueInput();
        boolean copyAdditionalValueInput = fileData.getCopyAdditionalValueInput();
        // Input is offered if either input flag is set, whether or not that setting's unit is
        // NO_ADDITION.
        return fixedAdditionalValueInput || copyAdditionalValueInput;
    }

    @Override
    boolean isInputDisplayItem(){
        return isDisplay();
    }

    /**
     * リアルタイム印字を行うか。
     * @return リアルタイム印字を行うか
     */
    boolean isRealTimePrinting(){
    	FormatDateTimeFieldEntryFileData fileData = (FormatDateTimeFieldEntryFileData) getFileData();
    	return fileData.isRealTimePrinting();
    }
    
    //加算単位ごとの加算上限値取得
    private static int getMaxAdditionalValue(DateTimeAdditionalValueUnitType unitType) {
        // These caps set the digit width in getLength: one digit for years, two for months, three
        // for days and hours. NO_ADDITION gives 0.
        switch (unitType) {
        case YEAR:
            return 9;
        case MONTH:
            return 99;
        case DAY:
        case DAY_MINUS_1:
        case HOUR:
            return 999;
        default:
            break;
        }
        return 0;
    }
    
    /**
     * Writes the preset text into the file data through its fixed-default setter.
     */
    @Override
    public void setPresetValue(String presetStr) {
        ((FormatDateTimeFieldEntryFileData)getFileData()).setFixedDefaultValueForPreset(presetStr);
    }
}
