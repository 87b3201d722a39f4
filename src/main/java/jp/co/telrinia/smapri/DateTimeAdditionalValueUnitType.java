/*
 * Units by which a date or time field value is added to, parsed from format-file text.
 */
package jp.co.telrinia.smapri;

/**
 * 日付・時間フィールドの加算単位
 */
public enum DateTimeAdditionalValueUnitType {
    /** 加算なし */
    NO_ADDITION,
    /** 年 */
    YEAR,
    /** 月 */
    MONTH,
    /** 日 */
    DAY,
    /** 時間 */
    HOUR,
    /** 日（-1） */
    DAY_MINUS_1;

    /**
     * Matches the name or the digit 0 to 5, ignoring case; for example "DAYMINUS1" or "5" gives
     * DAY_MINUS_1. Any other text gives NO_ADDITION, which the field code treats as the addition
     * being switched off.
     */
    static DateTimeAdditionalValueUnitType valueOfFileData(String string) {
        if (string.equalsIgnoreCase("noAddition") || string.equalsIgnoreCase("0")) {
            return DateTimeAdditionalValueUnitType.NO_ADDITION;
        } else if(string.equalsIgnoreCase("year") || string.equalsIgnoreCase("1")) {
            return DateTimeAdditionalValueUnitType.YEAR;
        } else if (string.equalsIgnoreCase("month") || string.equalsIgnoreCase("2")) {
            return DateTimeAdditionalValueUnitType.MONTH;
        } else if (string.equalsIgnoreCase("day") || string.equalsIgnoreCase("3")) {
            return DateTimeAdditionalValueUnitType.DAY;
        } else if (string.equalsIgnoreCase("hour") || string.equalsIgnoreCase("4")) {
            return DateTimeAdditionalValueUnitType.HOUR;
        } else if (string.equalsIgnoreCase("dayMinus1") || string.equalsIgnoreCase("5")) {
            return DateTimeAdditionalValueUnitType.DAY_MINUS_1;
        }
        return DateTimeAdditionalValueUnitType.NO_ADDITION;
    }
}
