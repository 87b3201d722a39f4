/*
 * Maps the type text stored in format files to a command kind. It accepts the name or its digit,
 * ignoring case, and falls back to PRINT for anything else.
 */
package jp.co.telrinia.smapri;

/**
 * コマンドの種別
 */
public enum CommandType {
    /** ヘッダコマンド */
    HEADER,
    /** 印字コマンド */
    PRINT,
    /** フッタコマンド */
    FOOTER;

    static CommandType valueOfFileData(String string) {
        if (string.equalsIgnoreCase("header") || string.equalsIgnoreCase("0")) {
            return HEADER;
        } else if (string.equalsIgnoreCase("print") || string.equalsIgnoreCase("1")) {
            return PRINT;
        } else if (string.equalsIgnoreCase("footer") || string.equalsIgnoreCase("2")) {
            return FOOTER;
        }
        return PRINT;
    }
}
