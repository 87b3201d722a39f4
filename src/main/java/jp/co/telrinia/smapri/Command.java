/*
 * Holds a printer command from the format file together with a per-object table of text
 * substitutions. getCommand reads the stored text, unescapes XML for formats older than version
 * 1.5, folds line endings to CR, then applies each substitution with String.replace. clone gives
 * the copy its own substitution map, so later puts on one object do not change the other.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * コマンドの情報を示す。
 */
class Command extends PrintItem {
    private static final long serialVersionUID = 1927127632160496412L;
    private HashMap<String, String> mSubstitutions;

    Command(FormatCommandFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder finder) {
        super(fileData, formatFinder, finder);
        mSubstitutions = new HashMap<>();
    }

    @Override
    public Object clone() throws CloneNotSupportedException  {
        Command newObj = (Command)super.clone();
        if (mSubstitutions == null) {
            newObj.mSubstitutions = null;
        } else {
            newObj.mSubstitutions = new HashMap<>(mSubstitutions);
        }
        return newObj;
    }

    /**
     * コマンドのタイプを取得する。
     * @return コマンド種別
     */
    public CommandType getType() {
        FormatCommandFileData fileData = (FormatCommandFileData) getFileData();
        return CommandType.valueOfFileData(fileData.getType());
    }

    /**
     * 初回印字のみかどうかを取得する。
     * @return 初回印字のみかどうか
     */
    public boolean getFirstTimeOnly() {
        FormatCommandFileData fileData = (FormatCommandFileData) getFileData();
        // Missing file data is read as not first-time-only.
        if (fileData == null) {
            return false;
        }
        return fileData.getFirstTimeOnly();
    }

    /**
     * 置き換えを追加する。
     * 第一引数の文字列が第二引数の文字列に全て置き換えられる。
     * @param oldstr 置き換え前の文字列
     * @param newstr 置き換え後の文字列
     */
    public void putSubstitution(String oldstr, String newstr) {
        mSubstitutions.put(oldstr, newstr);
    }

    /**
     * 置き換えを全て削除する。
     */
    public void clearSubstitution() {
        mSubstitutions.clear();
    }

    /**
     * 置き換えリストに基づき、置き換えを実行したコマンドを取得する。
     * フォーマットのバージョンが1.5未満の場合、XMLのエスケープが逆エスケープされて返される。
     * また、<CR><LF>と<LF>は<CR>に置換される。
     * @return 置き換え後のコマンド
     */
    public String getCommand() {
        String command = ((FormatCommandFileData) getFileData()).getCommand();
        
        BigDecimal version = getFormatFinder().getVersion();
        // A null version skips unescaping. For example, version 1.4 is unescaped, while 1.5 and
        // above keep the text as stored.
        if (version != null && version.compareTo(BigDecimal.valueOf(1.5)) < 0) {
            command = FileData.unescapeXmlString(command,false);
        }
        
        // CRLF is folded first so it becomes a single CR; for example "a\r\nb\nc" becomes
        // "a\rb\rc".
        command = command.replace("\r\n", "\r").replace('\n', '\r');

        // HashMap iteration order is unspecified. When one replacement produces text that another
        // key matches, the final command depends on that order.
        for (Map.Entry<String, String> entry : mSubstitutions.entrySet()) {
            String oldstr = entry.getKey();
            String newstr = entry.getValue();
            // HashMap permits null keys and values; such entries are skipped.
            if (oldstr == null || newstr == null) {
                continue;
            }

            command = command.replace(oldstr, newstr);
        }

        return command;
    }
}
