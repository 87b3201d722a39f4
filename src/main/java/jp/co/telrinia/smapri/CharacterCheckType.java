/*
 * Lists the character classes an input value may be checked against, and parses the class stored
 * in file data.
 */
package jp.co.telrinia.smapri;

/**
 * 文字種チェック種別
 */
public enum CharacterCheckType {
    /** チェックなし */
    DONT_CARE,
    /** 数字のみ */
    NUMERIC,
    /** 英記号のみ */
    ALPHA_SYMBOLIC,
    /** 仮名のみ */
    KANA,
    /** 英数記号 */
    ALPHA_NUMERIC_SYMBOLIC,
    /** 仮名と数字 */
    KANA_NUMERIC,
    /** 仮名と英字、記号 */
    KANA_ALPHA_SYMBOLIC;

    /**
     * Accepts either the camel-case name or its digit, ignoring case; for example "NUMERIC" or "1"
     * both give NUMERIC. Unknown text falls back to DONT_CARE, so a bad setting disables checking
     * rather than failing. The argument must not be null, since equalsIgnoreCase is called on it.
     */
    static CharacterCheckType valueOfFileData(String string) {
        if (string.equalsIgnoreCase("dontCare") || string.equalsIgnoreCase("0")) {
            return DONT_CARE;
        } else if (string.equalsIgnoreCase("numeric") || string.equalsIgnoreCase("1")) {
            return NUMERIC;
        } else if (string.equalsIgnoreCase("alphaSymbolic") || string.equalsIgnoreCase("2")) {
            return ALPHA_SYMBOLIC;
        } else if (string.equalsIgnoreCase("kana") || string.equalsIgnoreCase("3")) {
            return KANA;
        } else if (string.equalsIgnoreCase("alphaNumericSymbolic") || string.equalsIgnoreCase("4")) {
            return ALPHA_NUMERIC_SYMBOLIC;
        } else if (string.equalsIgnoreCase("kanaNumeric") || string.equalsIgnoreCase("5")) {
            return KANA_NUMERIC;
        } else if (string.equalsIgnoreCase("kanaAlphaSymbolic") || string.equalsIgnoreCase("6")) {
            return KANA_ALPHA_SYMBOLIC;
        }
        return DONT_CARE;
    }
}
