/*
 * Package-private position of a currency symbol, parsed from format-file text by name or digit,
 * ignoring case. Unrecognised text yields NO_SYMBOL, and the argument must not be null.
 */
package jp.co.telrinia.smapri;

/**
 * 通貨記号の位置
 */
enum CurrencySymbolPositionType {
    /** 無し */
    NO_SYMBOL,
    /** 接頭 */
    PREFIX,
    /** 接尾 */
    SUFFIX;

    static CurrencySymbolPositionType valueOfFileData(String string) {
        if (string.equalsIgnoreCase("noSymbol") || string.equalsIgnoreCase("0")) {
            return NO_SYMBOL;
        } else if (string.equalsIgnoreCase("prefix") || string.equalsIgnoreCase("1")) {
            return PREFIX;
        } else if (string.equalsIgnoreCase("suffix") || string.equalsIgnoreCase("2")) {
            return SUFFIX;
        }
        return NO_SYMBOL;
    }
}
