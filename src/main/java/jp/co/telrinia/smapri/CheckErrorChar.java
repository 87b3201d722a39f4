/*
 * Replaces characters the target charset cannot carry, using the dictionary errorCharList.csv in
 * the project directory: column 0 holds the character and column 3 its substitute.
 * checkErrorCharCSV splits the input by code point and round-trips each one through an Encoding
 * for that charset; any character that comes back changed is treated as unsupported. A dictionary
 * hit replaces it. A miss appends a row with the UTF-8 and charset bytes in hex and "??" as the
 * substitute, which leaves that character unchanged until the column is edited. If the file does
 * not exist, nothing is checked or written.
 */
package jp.co.telrinia.smapri;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 対応外文字の確認・文字置き換え
 */
public class CheckErrorChar {
    private File mCSVFile;
    private Charset mCharset;                //文字コード
    private static final int mCSVKeyIdx = 0; //エラー文字をキーとして設定（CSVの０列）
    private static final int mCSVWordIdx = 3;//置き換えの文字を格納（CSVの３列）

    public CheckErrorChar(String projectDir, Charset decode) {
        mCSVFile = new File(projectDir + "/errorCharList.csv");//対応外文字辞書CSV名
        mCharset = decode;//文字コードの設定
    }

    /**
     * 文字列内の対応外文字を確認・置換
     *
     * @param inputString 対象の文字列
     * @return 置換後の文字列
     */
    public String checkErrorCharCSV(String inputString) {
        //対応外文字辞書CSV
        //キー：　0列文字
        //置換文字： 3列文字
        if (!mCSVFile.exists()) {//CSVが無い場合、既存文字を返す
            return inputString;
        }

        // Each code point is checked on its own, one array element per code point.
        String[] strArray = inputString.codePoints().mapToObj(cp -> new String(Character.toChars(cp))).toArray(String[]::new);
        Encoding enc = new Encoding(mCharset);
        for (int idx = 0; idx < strArray.length; idx++) {

            //対応外文字か確認
            String oriString = strArray[idx];
            byte[] bytes = enc.encode(strArray[idx]);
            String decoded = enc.decode(bytes);

            //エンコードで別の文字に変わる場合
            if (!decoded.equals(oriString)) {

                //csvからデータを取得（key文字であるか確認）
                String[] fileVal = csvDefItem(oriString);
                // A row whose substitute is "??" leaves the character unchanged and, because it
                // was found, is not appended again. The else branch is reached only when no row
                // matches, since any found row without "??" takes the first branch.
                if (fileVal != null && !fileVal[mCSVWordIdx].equals("??")) {
                    //置き換え対象文字が「？」では無い場合変更
                    strArray[idx] = fileVal[mCSVWordIdx];
                } else if (fileVal == null || !fileVal[mCSVWordIdx].equals("??")) {
                    //置き換え対象文字を発見できなかった場合
                    //置き換え文字を「？」として固定
                    //見出し行の作成
                    csvHeaderSetter();

                    //置き換え対象文字を登録
                    String[] content = new String[4];
                    content[0] = oriString;
                    content[1] = byte2HexString(oriString.getBytes(Charset.forName("utf-8")));
                    content[2] = byte2HexString(oriString.getBytes(mCharset));
                    content[3] = "??";
                    csvPrint(content);
                }
            }
        }

        return TextUtils.join("", strArray);
    }


    /**
     * CSVの見出し行確認。無ければ作成する
     */
    private void csvHeaderSetter() {
        String[] header = new String[4];
        header[0] = "Error character";
        header[1] = "Hexadecimal(UTF-8)";
        header[2] = "Hexadecimal(Encoding)";
        header[3] = "Substitute character";

        // The header is looked up by its first cell like any other row, so it is written once,
        // just before the first unknown character is logged.
        if (csvDefItem(header[0]) == null) {
            csvPrint(header);
        }
    }

    /**
     * CSVから項目参照
     *
     * @param key エラー文字
     * @return キーに一致する行の項目。無ければnull
     */
    private String[] csvDefItem(String key) {
        String[] retString = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(mCSVFile));

            String line;
            while ((line = reader.readLine()) != null) {
                // The line is split on plain commas with no quoting, so a key or substitute
                // containing a comma is not kept as one cell.
                String[] elm = line.split(",");
                if (key.equals(elm[mCSVKeyIdx])) {
                    retString = elm;
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            retString = null;
        }
        return retString;
    }

    /**
     * CSVへの書き取り
     */
    private void csvPrint(String[] content) {
        //プリント
        try {
            // Opened in append mode, so each call adds exactly one line at the end of the file.
            BufferedWriter writer = new BufferedWriter(new FileWriter(mCSVFile, true));
            for (int i = 0; i < content.length; i++) {
                writer.write(content[i]);
                if (i < content.length - 1) {//最終列にはカンマを付けない
                    writer.write(",");
                }
            }
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each byte is written as a space followed by two uppercase hex digits; for example, bytes
     * 0x41 and 0x0A become " 41 0A".
     */
    private static String byte2HexString(byte[] bytes) {
        String hexString = "";
        for (int i = 0; i < bytes.length; i++) {
            int n = bytes[i] & 0xff;
            hexString += String.format(" %02X", n);
        }
        return hexString;
    }

}
