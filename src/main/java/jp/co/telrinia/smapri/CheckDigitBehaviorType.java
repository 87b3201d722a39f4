/*
 * Check-digit behaviour of a field, parsed from file data by name or by the digit 0 to 2, ignoring
 * case. Any other text yields NO_ACTION, so neither generation nor checking happens.
 */
package jp.co.telrinia.smapri;

/**
 * チェックデジットの動作
 */
public enum CheckDigitBehaviorType {
    /** チェックデジットの生成・入力チェックを行わない */
    NO_ACTION,
    /** チェックデジットを生成する */
    GENERATION,
    /** チェックデジットの入力チェックを行う */
    CHECK_INPUT;

    static CheckDigitBehaviorType valueOfFileData(String string) {
        if (string.equalsIgnoreCase("noAction") || string.equalsIgnoreCase("0")) {
            return NO_ACTION;
        } else if (string.equalsIgnoreCase("generation") || string.equalsIgnoreCase("1")) {
            return GENERATION;
        } else if (string.equalsIgnoreCase("checkInput") || string.equalsIgnoreCase("2")) {
            return CHECK_INPUT;
        }
        return NO_ACTION;
    }
}
