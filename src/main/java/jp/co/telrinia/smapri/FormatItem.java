/*
 * Holds a format item's file data and its finder objects, creating a finder on first use when none
 * was given, and converts between strings and the bytes of the format's character set. getBytes
 * prepares text with toPrintString and encodes it through Encoding with the finder's charset. When
 * asked to validate, it decodes the bytes back and reports the first character that did not
 * survive the round trip. getString goes the other way and passes the decoded text through
 * toDisplayString, and substringBytes combines the two to cut a string by byte positions.
 * copyBytes is a static helper that pads a byte range to a fixed width and writes it into another
 * array.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * 形式項目クラス。
 */
public class FormatItem implements Serializable, Cloneable {
    
    private static final long serialVersionUID = 1630675913956449617L;

    /**
     * ファイルデータ。
     */
    private FileData mFileData;

	/**
	 * 形式項目検索インスタンス。
	 */
	private FormatItemFinder mFormatFinder;

	/**
	 * 書式項目検索インスタンス。
	 */
	private ProjectItemFinder mProjectFinder;

    /**
	 * 形式項目クラスの新しいインスタンスを初期化します。<br>
     * @param fileData ファイルデータ。
	 * @param formatFinder 形式項目検索インスタンス。
	 * @param projectFinder 書式項目検索インスタンス。
	 */
	FormatItem(FileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		// Either finder may be passed as null; the getters below create a replacement on first
		// use.
		this.mFileData = fileData;
		this.mFormatFinder = formatFinder;
		this.mProjectFinder = projectFinder;
	}
    
	/**
	 * オブジェクトの複製を作成して返します。<br>
	 * @return オブジェクトの複製。
	 * @throws CloneNotSupportedException Cloneがサポートされていません。
	 */
    @Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the same FileData and finder
		// instances as the original.
		return super.clone();
	}
	
	
	
	/**
	 * ファイルデータを取得します。
	 * @return ファイルデータ。
	 */
	protected FileData getFileData() {
		return mFileData;
	}
	
	/**
	 * 形式項目検索インスタンスを取得します。<br>
	 * @return 形式項目検索インスタンス。
	 */
	protected FormatItemFinder getFormatFinder() {
		// 検索インスタンスが未設定の場合は、ここで新しく初期化します。
		if (mFormatFinder == null) {
			// Created once and cached in the field, so every later call returns the same instance
			// until setFormatFinder replaces it.
			mFormatFinder = new FormatItemFinder(null);
		}
		return mFormatFinder;
	}
    /**
     * 形式項目検索インスタンスを設定します。<br>
     * @param formatFinder 形式項目検索インスタンス。
     */
    void setFormatFinder(FormatItemFinder formatFinder) {
        mFormatFinder = formatFinder;
    }
	
	/**
	 * 書式項目検索インスタンスを取得します。<br>
	 * @return 書式項目検索インスタンス。
	 */
	protected ProjectItemFinder getProjectFinder() {
		// 検索インスタンスが未設定の場合は、ここで新しく初期化します。
		if (mProjectFinder == null) {
			// Cached like the format finder, so this fallback is built only on the first call.
			mProjectFinder = new ProjectItemFinder(null);
		}
		return mProjectFinder;
	}
    
    /**
     * 指定された文字列の指定されたバイトから末尾まで部分文字列を返します。<br>
     * 
     * @param str          対象となる文字列
     * @param start        部分文字列の開始バイト位置
     * @return							対象からの部分文字列
     * @throws UnsupportedEncodingException エンコーディングがサポート外です
     * @throws FieldValueException EncodeまたはDecode処理エラーが発生しました
     */
    String substringBytes(String str, int start) throws UnsupportedEncodingException, FieldValueException {
        // Uses the validated encoded length as the end, so the result runs to the last byte with
        // no padding; a character the charset cannot hold raises FieldValueException here.
        return substringBytes(str, start, getBytes(str, true).length);
    }
    
    /**
     * 指定された文字列の指定されたバイトから、指定された終了バイト位置までの部分文字列を返します。<br>
     * 元のバイト列を超える部分は 0x00 で埋められます。<br>
     * 
     * @param str           対象となる文字列
     * @param start         部分文字列の開始バイト位置
     * @param maxByteLength 部分文字列の終了バイト位置
     * @return							 対象からの部分文字列
     * @throws UnsupportedEncodingException エンコーディングがサポート外です
     * @throws FieldValueException EncodeまたはDecode処理エラーが発生しました
     */
    String substringBytes(String str, int start, int maxByteLength) throws UnsupportedEncodingException, FieldValueException {

        // If maxByteLength is below start, the length is 0 and the result is empty. For a string
        // encoding to 3 bytes, start 1 and maxByteLength 5 give a length of 4: source bytes 1 and
        // 2 followed by two 0x00 bytes.
        int substringLength = Math.max(0, maxByteLength - start);
        byte[] substringBytes = new byte[substringLength];
        // Encodes with validation, so an unrepresentable character fails before any bytes are
        // copied.
        byte[] sourceBytes	  = this.getBytes(str, true);

        // 各バイトを処理します。
        for (int i = 0; i < substringLength; i++) {
            if (start + i < sourceBytes.length){
                substringBytes[i] = sourceBytes[start + i]; 
            }
            else {
                // Positions past the end of the source are filled with 0x00, and getString then
                // decodes them along with the rest.
                substringBytes[i] = 0x00; 
            }
        }

        // 変換する。
        return getString(substringBytes);
    }

    
	/**
	 * 指定した文字列をエンコード化されたバイト列に変換します。<br>
	 * 動作は getBytes(Str, false) と同じです。
	 * 不正な文字が含まれる場合は空のバイト列を返します。
     * @param str 変換する文字列。
     * @return 変換したバイト列。
	 */
    byte[] getBytes(String str) throws UnsupportedEncodingException {
        try {
            // Validation is off here, so the bytes are returned even when decoding them would not
            // give back the original text.
            return getBytes(str, false);
        } catch (FieldValueException ex) {
            return new byte[0];
        }
    }
    
    /**
     * 指定した文字列をエンコード化されたバイト列に変換します。<br>
     * フィールド内で入力チェックする場合、変換後のバイト列から元の文字列に戻せないときは
     * 最初に一致しなかった文字を含む FieldValueException を投げます。
     * 
     * @param str 変換する文字列。
     * @param fieldvalidate フィールド内での入力チェックの場合 true を設定します。
     * @return 変換したバイト列。
     * @throws UnsupportedEncodingException エンコーディングがサポート外です
     * @throws FieldValueException EncodeまたはDecode処理エラーが発生しました
     */
    byte[] getBytes(String str, boolean fieldvalidate) throws UnsupportedEncodingException, FieldValueException {

		// 書式項目クラスを取得します。
		FormatItemFinder formatFinder = getFormatFinder();
       
        try {
            // エンコーディング情報を取得します。
            Charset charset = formatFinder.getCharset();

            // 印字用の文字列に変換します。
            str = toPrintString(str, charset, false);

            // 文字列をバイト列に変換します。
            Encoding cp = new Encoding(charset);
            byte[] bytes = cp.encode(str);

            // バイト列に変換した文字列を文字列に変換します。
            String bytesStr = cp.decode(bytes);

            // フィールド内の入力チェック
            if (fieldvalidate == true)
            {
            	// バイト列に変換する前の文字列とバイト列から変換した文字列とが同じになるか比較します。
            	if (bytesStr.equals(str) == false){
            		char[] bytesChars = bytesStr.toCharArray();
            		
            		char chS;
            		char chD;
            		int i;
            		int	pos	 = -1;
            		
            		// 文字列を先頭から比較します。
            		for (i = 0; i < bytesChars.length && i < str.toCharArray().length; i++) {
            			chS	= str.toCharArray()[i];
            			chD	= bytesChars[i];
            			if (chS != chD) {
            				pos = i;
            				break;
            			}
            		}
            		
            		// 一致しなかった文字(サロゲートペアの場合は2文字)を取り出します。
            		bytesStr = str.substring(pos, pos
            				+ ((pos >= 0) && (pos + 1 < str.toCharArray().length) && Character
            						.isSurrogatePair(str.toCharArray()[pos], str
            								.toCharArray()[pos + 1]) ? 2 : 1));
            		// The reported text is the first differing character, or two characters when
            		// it starts a surrogate pair, so a character outside the Basic Multilingual
            		// Plane is shown whole in the FieldValueException message.
            		str = String.format(
            				ExceptionMessages.getFieldValueInvalidCharacterString(),
            				bytesStr);
            		// 呼び出し元へ例外を投げます。
            		throw new FieldValueException(str);
            	}
            }

            return bytes;
        }
        catch (IllegalCharsetNameException e) {
			// 呼び出し元へ例外を投げます。
			String message = String.format(ExceptionMessages.getFieldValueEncodingNotSupportedString(), formatFinder.getEncodingName());
            // Both charset exceptions become the checked UnsupportedEncodingException this method
            // declares, with the finder's encoding name in the message.
            throw new java.io.UnsupportedEncodingException(message);
        }
    	catch (UnsupportedCharsetException e2) {
			// 呼び出し元へ例外を投げます。
			String message = String.format(ExceptionMessages.getFieldValueEncodingNotSupportedString(), formatFinder.getEncodingName());
            throw new java.io.UnsupportedEncodingException(message);
    	}
    }

    /**
	 * 指定したバイト列を文字列に変換します。<br>
     * @param bytes 変換するバイト列。
     * @return 変換した文字列。
	 */
    String getString(byte[] bytes) throws UnsupportedEncodingException {

    	// 書式項目クラスを取得します。
		FormatItemFinder formatFinder = getFormatFinder();

        try {

        	// エンコーディング情報を取得します。
        	Charset charset = formatFinder.getCharset();
        	
            // バイト列を文字列に変換します。
        	Encoding cp = new Encoding(charset);
        	// The decoded text is then adapted for display, which reverses the yen sign
        	// substitution that toPrintString makes for printing.
        	String str = cp.decode(bytes);

            // 表示用の文字列に変換します。
            str = toDisplayString(str, charset);

            return str;
        }
        catch (IllegalCharsetNameException e) {
			// 呼び出し元へ例外を投げます。
			String message = String.format(ExceptionMessages.getFieldValueEncodingNotSupportedString(), formatFinder.getEncodingName());
            throw new java.io.UnsupportedEncodingException(message);
        }
    	catch (UnsupportedCharsetException e2) {
			// 呼び出し元へ例外を投げます。
			String message = String.format(ExceptionMessages.getFieldValueEncodingNotSupportedString(), formatFinder.getEncodingName());
            throw new java.io.UnsupportedEncodingException(message);
    	}
    }

    /**
	 * 指定したバイト列の指定した位置から、指定した桁数を配置に従って埋めたバイト列を作成し、
	 * コピー先のバイト列の指定した位置に書き込んだバイト列を返します。<br>
     * @param source コピー元のバイト列。
     * @param index コピー元の開始位置。
     * @param destination コピー先のバイト列。
     * @param sIndex コピー先の書き込み位置。
     * @param fillDigits 埋める桁数を指定します。
     * @param alignType 置換するバイト列の配置を設定します。
     * @return 変換したバイト列。
	 */
    static byte[] copyBytes(byte[] source, int index, byte[] destination, int sIndex, int fillDigits, FillingType alignType) {
        // 有効性を確認します。
        if (index < 0) {
            // Negative positions and a width of zero or less are rejected at once, while null
            // arrays are treated as empty instead.
            throw new ArrayIndexOutOfBoundsException();
        }
        if (sIndex < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (fillDigits <= 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (source == null) {
            source = new byte[0];
        }
        if (destination == null) {
            destination = new byte[0];
        }
        
        // alignType別に有効な copyLength 範囲を設定します。
        int copyLength = fillDigits;
        int fillValue = 0;
        // The space and right-zero modes always produce fillDigits bytes filled with ASCII space
        // (32) or digit zero (48). Any other mode copies at most the bytes left in source with
        // 0x00 filling, so its field may be shorter than fillDigits.
        switch (alignType) {
            case ALIGN_LEFT_WITH_SPACE:
            case ALIGN_RIGHT_WITH_SPACE:
                fillValue	= 32;
                break;

            case ALIGN_RIGHT_WITH_ZERO:
                fillValue	= 48;
                break;

            default:
                copyLength	= Math.min(source.length - index, fillDigits);
                fillValue	= 0x00;
                break;
        }

        // コピーバイト列を置換用に作成します。
        byte[] temp = new byte[Math.max(0, copyLength)];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = (byte)fillValue;
        }

        // コピー元のバイト列を置換用のバイト列に配置します。
        int sourceValidLength = Math.min(source.length - index, temp.length);
        // Source bytes beyond the field width are cut off. Right alignment puts the bytes at the
        // end: source "12", fillDigits 5 and ALIGN_RIGHT_WITH_ZERO give "00012", while
        // ALIGN_LEFT_WITH_SPACE gives "12" followed by three spaces.
        if (sourceValidLength > 0) {
            int writePos;
            // 配置を設定します。
            switch (alignType) {
	            case ALIGN_LEFT_WITH_SPACE:
	                writePos = 0;
	                break;
	
	            case ALIGN_RIGHT_WITH_SPACE:
	            case ALIGN_RIGHT_WITH_ZERO:
	                writePos = temp.length - sourceValidLength;
	                break;

	            default:
	                writePos = 0;
	                break;
            }
            // コピーします。
            System.arraycopy(source, index, temp, writePos, sourceValidLength);
        }

        byte[] result;
        // A write position past the end of destination is pulled back to its end, so no gap
        // appears. The result grows as needed: destination length 4, sIndex 6 and a 5-byte field
        // give a 9-byte result with the field starting at 4.
        int dIndex = Math.min(sIndex, destination.length);
        result = new byte[Math.max(destination.length, dIndex + temp.length)];
        
        // 置換先のバイト列コピーします。
        System.arraycopy(destination, 0, result, 0, destination.length);

        // 置換します。
        System.arraycopy(temp, 0, result, dIndex, temp.length);

        return result;
    }
    
    /**
     * 文字列を表示用に変換します。<br>
     * 復帰文字を改行文字に置換し、文字セットが円記号を扱えない場合はバックスラッシュを円記号に置換します。
     * @param s 変換する文字列。
     * @param charset 文字セット。
     * @return 変換した文字列。
     */
    static String toDisplayString(String s, Charset charset) {
    	
        if (s == null) {
        	return null;
        }
        
        // Every carriage return becomes a line feed.
        s = s.replace('\r', '\n');
        
        if (s.contains("\\")) {
	        // Round-trips U+00A5 through the charset; if it does not come back unchanged, the
	        // charset has no yen sign, and backslashes are shown as yen signs instead.
	        ByteBuffer backslahsYenBuffer = charset.encode("\u00A5");
	        backslahsYenBuffer.position(0);
	        CharBuffer backsalhsYenStr = charset.decode(backslahsYenBuffer);
	        backsalhsYenStr.position(0);
	        if (!"\u00A5".equals(backsalhsYenStr.toString())) {
	        	// バックスラッシュを円記号に置換します。
	        	s = s.replace('\\', '\u00A5');
	        }
        }
        
        return s;
    }
    
    /**
     * 文字列を印字用に変換します。<br>
     * ノーブレークスペースをスペースに置換し、文字セットが扱えない円記号と波ダッシュを置換したうえで、
     * エラーとなる文字を置換します。
     * @param s 変換する文字列。
     * @param charset 文字セット。
     * @param csv true の場合、改行を復帰文字に統一します。
     * @return 変換した文字列。
     */
    static String toPrintString(String s, Charset charset, boolean csv) {
        if (s == null) {
        	return null;
        }
        
        // ノーブレークスペースを半角スペースに置換します。
        s = s.replace('\u00A0', ' ');
        
        if (csv) {
        	// "\r\n" is collapsed before lone line feeds are replaced, so a CRLF pair ends up as
        	// one carriage return instead of two.
        	s = s.replace("\r\n", "\r").replace('\n', '\r');
        }
        // With no charset, only the no-break space and line break changes above apply.
        if (charset != null) {
	        if (s.contains("\u00A5")) {
		        ByteBuffer backslahsYenBuffer = charset.encode("\u00A5");
		        backslahsYenBuffer.position(0);
		        CharBuffer backsalhsYenStr = charset.decode(backslahsYenBuffer);
		        backsalhsYenStr.position(0);
		        // Mirrors toDisplayString: when the charset cannot round-trip the yen sign, yen
		        // signs are printed as backslashes.
		        if (!"\u00A5".equals(backsalhsYenStr.toString())) {
		        	// 円記号をバックスラッシュに置換します。
		        	s = s.replace('\u00A5', '\\');
		        }
	        }
	
	        // WAVE DASH (U+301C) を FULLWIDTH TILDE (U+FF5E) に置換します。
	        if (s.contains("\u301c")) {
	        	// The wave dash is swapped for the fullwidth tilde only when the charset cannot
	        	// hold the wave dash.
	        	if (!stringExistsInCharset("\u301c", charset)) {
	        		s = s.replace('\u301c', '\uff5e');
	        	}
	        }
	    	// エラーとなる文字を置換します。
			CheckErrorChar errorChar = new CheckErrorChar("/sdcard/SATO/Logs", charset);
			// Runs last, on the text already adjusted above, and its result replaces s.
			s = errorChar.checkErrorCharCSV(s);
        }

        return s;
    }

    /**
     * 文字列をエンコードしてデコードした結果が元の文字列と一致するかにより、
     * 文字セット内に文字列が存在するかを判定します。
     * @param src 判定する文字列。
     * @param charset 文字セット。
     * @return 存在する場合は true。
     */
    private static boolean stringExistsInCharset(String src, Charset charset) {
        ByteBuffer byteBuffer = charset.encode(src);
        byteBuffer.position(0);
        CharBuffer desStr = charset.decode(byteBuffer);
        desStr.position(0);
        // Charset.encode substitutes its replacement bytes for unmappable characters, so a
        // character the charset lacks decodes to something else and the comparison fails.
        return src.equals(desStr.toString());
    }
}
//EOF
