/*
 * Turns a text field's value into printer command bytes for one copy. getPrintCommand first
 * settles the string: a quantity field prints "1" after the first copy, and other values go
 * through sequence processing, padding and byte-length truncation. The string is then either
 * encoded in the format's charset, optionally wrapped into lines by wrapCharacter, or drawn as a
 * graphic through FontDrawing when font settings exist. encode also serves as the check that every
 * character survives a round trip through the charset. Charset, IO and XML failures are rethrown
 * as FieldValueException.
 */
package jp.co.telrinia.smapri;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

import jp.co.telrinia.android.FontDrawing;
import jp.co.telrinia.android.smapri.SQLiteLog;

/**
 * 文字フィールド値クラスです。
 * 
 * 
 */
class TextFieldValue extends FieldValue {

	/** シリアルUID */
	private static final long serialVersionUID = -818823693192124308L;

	/**
	 * コンストラクタ
	 * 
	 * @param fileData ファイルデータ
	 * @param formatFinderObj 書式アイテム検索インターフェース
	 * @param projectFinderObj プロジェクトアイテム検索インターフェース
	 */
	TextFieldValue(final FormatTextFieldValueFileData fileData,
			final FormatItemFinder formatFinderObj,
			final ProjectItemFinder projectFinderObj) {
		super(fileData, formatFinderObj, projectFinderObj);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public byte[] getPrintCommand(final int copyNumber, final boolean first,
			final boolean last, final int mode, final Context context
			) throws FieldValueException {
		byte[] commands = null;
		FormatTextFieldValueFileData fileData
			= (FormatTextFieldValueFileData) getFileData();
		FormatItemFinder formatFinderObj = getFormatFinder();
		Charset charset = null;
		try {
			// 数量値
			String valueStr = null;
			{
				boolean quantity = fileData.isQuantity();
				// copyNumber 0 is the first copy. For a quantity field, every later copy prints
				// "1" instead of the real value, which skips sequence processing, filling and
				// truncation.
				if ((copyNumber == 0) || !quantity) {
					// 一枚目、または数量値でない場合は本来の値
					valueStr = getPrintValueString();
					charset = formatFinderObj.getCharset();
					valueStr = FormatItem.toPrintString(valueStr, charset,
							false);
					byte[] srcValueBin = encode(valueStr, charset, false);

					FormatSequenceFieldValueFileData seqFileData = fileData.getSequenceFieldValue();
					// 連携データ値から、取得されるシーケンス値を取得する。
					byte[] binData = processSequence(srcValueBin, seqFileData, copyNumber);
					boolean bChanged = false;
					// Any array other than srcValueBin counts as a change, without comparing
					// contents. bChanged later decides whether the string is rebuilt from the
					// bytes.
					if (binData != srcValueBin) {
						// 連番フィールド追加文字列の処理が入っている場合
						bChanged = true;
					}

					// 最大長に満たない分は埋め、超えた分はカットする。
					final int maxLen = fileData.getLength();
					// A length of 0 or less means no limit, so neither padding nor truncation
					// happens.
					if (maxLen > 0) {
						byte[] childAddon = null;
						FillingType filling = FillingType
								.valueOfFileData(fileData.getFilling());
						if (filling != FillingType.NOT_FILL) {
							// Padding only lengthens the value, to exactly maxLen bytes, with the
							// chosen filling. For example, 3 bytes with maxLen 6 become 6 bytes.
							if (maxLen > binData.length) {
								childAddon = new byte[0];
								binData = FormatItem.copyBytes(binData, 0,
										childAddon, 0, maxLen, filling);
								bChanged = true;
							}
						}
						// Truncation is by bytes, backed off so no character is split. For example,
						// with maxLen 5 and 8 single-byte bytes, bytes 0 to 4 are kept.
						if (maxLen < binData.length) {
							int cutLen = fitCharBoundary(binData, maxLen, charset);
							byte[] child = new byte[cutLen];
							System.arraycopy(binData, 0, child, 0, cutLen);
							binData = child;
							bChanged = true;
						}
					}
					// 連番データ対応・バイト列が変わった場合
					if (bChanged) {
						// 有効文字をチェックする
						encode(valueStr, charset, true);
						// The encode call just above checks the original string and throws on any
						// character the charset cannot carry. The printed string is then rebuilt
						// from the sequenced, padded or truncated bytes; unchanged bytes leave
						// valueStr as it was.
						valueStr = decode(binData, charset);
					}
				} else {
					// 二枚目以降で本来の値が数量値である場合は1固定
					valueStr = "1";
				}
			}
			// フォントが指定されているかどうかで処理を分ける
			FormatFontDrawingSettingsFileData fontSettingsFileData
				= fileData.getFontDrawingSettings();
			// Without font settings the value is sent as text. toPrintString runs again here with
			// true, and this also covers the quantity string "1", which skipped the first call.
			if (fontSettingsFileData == null) {
				// フォント指定無し
				// 通常印字
				charset = formatFinderObj.getCharset();
				valueStr = FormatItem.toPrintString(valueStr, charset,
						true);
				FormatCharacterWrapSettingsFileData childData
					= fileData.getCharacterWrapSettings();
				if (childData != null) {
					valueStr = wrapCharacter(valueStr, childData, charset);
				}
				// バーコードデータ以外で空白のみの場合は空文字とする
				if( false == isBarcodeValue() ){
					// A value made only of whitespace becomes empty for non-barcode fields, so
					// nothing is printed; barcode values keep their spaces.
					if( valueStr.trim().length() == 0 ){
						valueStr = "";
					}
				}
				// This encode validates the string, so a character the charset cannot represent
				// raises FieldValueException instead of printing altered bytes.
				commands = encode(valueStr, charset, true);
			} else {
				// フォント指定有り
				// 改行文字列の置換
				{
					String lineFeedStr = fontSettingsFileData
							.getLineFeedString();
					if (lineFeedStr == null) {
						lineFeedStr = "";
					}
					if (lineFeedStr.length() > 0) {
						valueStr = valueStr.replace(lineFeedStr, "\r");
					}
				}
				// 描画
				// フォント
				ProjectItemFinder projectFinderObj = getProjectFinder();
				int fontId = fontSettingsFileData.getFontIdNumber();
				File fontFile = null;
				Typeface typeFace = null;

				// first selects the font source: a file when false, a Typeface when true. Exactly
				// one of the two is looked up.
				if (!first) {
					fontFile = projectFinderObj.findFontFile(fontId);
					// Logging happens only when last is true and mode equals 4.
					if (( last == true) && (mode == 4)) {
						SQLiteLog.iSqlite("get fontFile ", context);
					}
				}else{
					typeFace = projectFinderObj.findTypeFace(fontId, last, mode, context);
					if (( last == true) && (mode == 4)) {
						SQLiteLog.iSqlite("get typeface ", context);
					}
				}
				// フォントの有効性をチェック
				if ((typeFace == null) && (fontFile == null)) {
					// Neither font source was found. The error names the font when embedded font
					// info exists for the id; otherwise a generic not-found message is used.
					EmbeddedFontInfo efInfo
						= projectFinderObj.FindFontInfo(fontId);
					String format;
					if (efInfo == null) {
						format = ExceptionMessages.getFieldValueFontNotFoundString();
					} else {
						format = ExceptionMessages.getFieldValueFontNotFoundWithNameString();
						format = String.format(Locale.US, format, efInfo.getName());
					}
					throw new FieldValueException(format);
				}
				int width = fontSettingsFileData.getFieldWidth();
				int height = fontSettingsFileData.getFieldHeight();
				int fontHeight = fontSettingsFileData.getFontHeight();
				float scaleX = fontSettingsFileData.getFontWidthScaleFactor();
				HorizontalAlignmentType horzAlignment = HorizontalAlignmentType
						.valueOfFileData(fontSettingsFileData
								.getHorizontalAlignment());
				VerticalAlignmentType vertAlignment = VerticalAlignmentType
						.valueOfFileData(fontSettingsFileData
								.getVerticalAlignment());
				int maxCharCount = fontSettingsFileData
						.getMaxByteCountPerLine();
				boolean charCountWrap = fontSettingsFileData
						.getCharacterWrap();
				String validLetterStrForLF = fontSettingsFileData
						.getLineFeedableCharacters();
				int charPitch = fontSettingsFileData.getCharacterPitch();
				int linePitch = fontSettingsFileData.getLineFeedPitch();
				boolean underline = fontSettingsFileData.getUnderline();
				boolean strikethrough = fontSettingsFileData.getStrikethrough();
				FontDrawing drawObj = new FontDrawing(width, height);
				if (!first) {
					drawObj.setFontFile(fontFile, last, mode, context);
				}else{
					drawObj.setTypeFace(typeFace);
				}
				drawObj.setTextSize(fontHeight);
				drawObj.setTextScaleX(scaleX);
				drawObj.setHorizontalAlignment(horzAlignment);
				drawObj.setVerticalAlignment(vertAlignment);
				if (maxCharCount > 0) {
					drawObj.setMaxByteCountPerLine(maxCharCount,
							formatFinderObj.getCharset());
				}
				drawObj.setCharacterWrap(charCountWrap);
				drawObj.setLineFeeableCharacters(validLetterStrForLF);
				drawObj.setCharacterPitch(charPitch);
				drawObj.setLineFeedPitch(linePitch);
				drawObj.setUnderline(underline);
				drawObj.setStrikethrough(strikethrough);

				drawObj.drawText(valueStr);
				// The command bytes are read before recycle is called on the drawing object.
				commands = drawObj.getGraphicCommand();
				drawObj.recycle();
			}
		} catch (IllegalCharsetNameException e) {
			e.printStackTrace();
			// Both charset exceptions produce the same message, formatted with the format's
			// encoding name instead of the exception text.
			String codeDesignation = formatFinderObj.getEncodingName();
			String format = ExceptionMessages.getFieldValueEncodingNotSupportedString();
			format = String.format(format, codeDesignation);
			throw new FieldValueException(format);
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
			String codeDesignation = formatFinderObj.getEncodingName();
			String format = ExceptionMessages.getFieldValueEncodingNotSupportedString();
			format = String.format(format, codeDesignation);
			throw new FieldValueException(format);
		} catch (IOException e) {
			e.printStackTrace();
			throw new FieldValueException(e);
		} catch (InvalidXMLDocumentException e) {
			e.printStackTrace();
			throw new FieldValueException(e);
		}
		return commands;
	}

	/**
	 * このフィールド値がシーケンス値に該当するかどうかを返します。
	 * シーケンス値が設定されていない場合は、シーケンスフィールドを
	 * 参照しているかどうかを返します。
	 * @return シーケンス値に該当する場合はtrue
	 */
	boolean isSequenceValue() {
		FormatTextFieldValueFileData fileData
			= (FormatTextFieldValueFileData) getFileData();
		FormatSequenceFieldValueFileData seqFileValueData
			= fileData.getSequenceFieldValue();
		// Having its own sequence settings makes this a sequence value. Without them, the answer
		// is whether this value refers to a sequence field entry.
		if (seqFileValueData == null) {
			// 自分自身が、参照先を持っているか、を取得する。
			return isReferToSequenceFieldEntry();
		}
		return true;
	}

	/**
	 * バーコードフィールドに対応する値フィールドかどうかを返します。
	 * 
	 * @return バーコードフィールドに対応する場合はtrue
	 */
	boolean isBarcodeValue() {
		boolean result = false;
		FormatItemFinder formatFinderObj = getFormatFinder();
		int fieldIdNumber = getFieldIdNumber();
		// Scans every field entry and returns true on the first one that shares this field id
		// number and is a BarcodeFieldEntry.
		for (FieldEntry entryObj : formatFinderObj.getFieldEntries()) {
			if ((fieldIdNumber == entryObj.getFieldIdNumber())
					&& (entryObj instanceof BarcodeFieldEntry)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 数量値を返します。
	 * 
	 * @return 数量値
	 */
	public boolean isQuantity() {
		FormatTextFieldValueFileData fileData
			= (FormatTextFieldValueFileData) getFileData();
		// Missing file data is treated as a field that is not a quantity field.
		if (fileData == null) {
			return false;
		}
		return fileData.isQuantity();
	}

	/**
	 * 文字フィールド値の文字WRAPを実行し、
	 * 結果文字列を取得します。
	 * 
	 * @param src 文字列
	 * @param fileData 文字WRAPデータ
	 * @param charset 文字コード
	 * @return 文字フィールド値の文字WRAPを実行した結果文字列
	 */
	private static String wrapCharacter(final String src,
			final FormatCharacterWrapSettingsFileData fileData,
			final Charset charset) {
		String result = src;

		String lineFeedStr = fileData.getLineFeedString();
		if (lineFeedStr == null) {
			lineFeedStr = "";
		}
		if (lineFeedStr.length() > 0) {
			result = result.replace(lineFeedStr, "\r");
		}

		int offsetX = fileData.getHorizontalDisplacement();
		int offsetY = fileData.getVerticalDisplacement();
		int fieldHeight = 0;
		int fieldWidth = 0;
		int charHeight = 0;
		int charWidth = 0;

		// Both orientations are reduced to one model: fieldHeight and charHeight run along a line,
		// and fieldWidth and charWidth run across lines. Horizontal text swaps width with height
		// and swaps the two offsets, while vertical text doubles the character width. Both offsets
		// are taken as absolute values.
		boolean vertical = fileData.getVertical();
		if (vertical) {
			// 縦配列
			fieldHeight = fileData.getFieldHeight();
			fieldWidth = fileData.getFieldWidth();
			charHeight = fileData.getCharacterHeight();
			charWidth = fileData.getCharacterWidth() * 2;
			offsetX = Math.abs(offsetX);
			offsetY = Math.abs(offsetY);
		} else {
			// 横配列
			// 幅と高さを入れ替えて扱う
			fieldHeight = fileData.getFieldWidth();
			fieldWidth = fileData.getFieldHeight();
			charHeight = fileData.getCharacterWidth();
			charWidth = fileData.getCharacterHeight();
			int tmp = Math.abs(offsetX);
			offsetX = Math.abs(offsetY);
			offsetY = tmp;
		}

		// linePitch is the gap added between characters within a line, and charPitch is the gap
		// added between lines, as the loops below use them.
		int linePitch = fileData.getCharacterPitch();
		int charPitch = fileData.getLineFeedPitch();

		// Without a positive field height and character height, no wrapping is done and only the
		// line-feed replacement applies.
		if ((fieldHeight > 0) && (charHeight > 0)) {
			String dstVal = "";
			String[] srcLines = result.split("\r");
			// y is the space used so far across lines, starting with the width of one line. Source
			// lines stop being processed once y plus offsetX exceeds fieldWidth, so lines that do
			// not fit are dropped.
			int y = charWidth;
			Encoding enc = new Encoding(charset);
			for (int i = 0; (i < srcLines.length)
					&& ((y + offsetX) <= fieldWidth); i++) {
				String line = srcLines[i];
				String wrapLine = "";
				while ((line.length() > 0) && ((y + offsetX) <= fieldWidth)) {
					int h = 0;
					int x = 0;
					// x adds up the extent of the characters along the line. Horizontal text
					// counts each character's encoded byte length times charHeight, so a two-byte
					// character takes twice the space. For example, fieldHeight 100, charHeight
					// 10, pitch 0, offsetY 0 and single-byte text give an x of 110 at j 10, so h
					// is 10 and ten characters fit.
					for (int j = 0; (j < line.length()) && (h <= 0); j++) {
						if (x > 0) {
							x += linePitch;
						}
						if (vertical) {
							x += charHeight;
						} else {
							x += (enc.encode(line.substring(j, j + 1)).length * charHeight);
						}
						if (fieldHeight < (x + offsetY)) {
							h = j;
						}
					}
					if (wrapLine.length() > 0) {
						wrapLine += "\r";
					}
					// An h of 0 means either that the whole remainder fits or that even the first
					// character overflows. In both cases the whole remainder is taken as one line,
					// so the loop always ends.
					if (h <= 0) {
						wrapLine += line;
						line = "";
					} else {
						wrapLine += line.substring(0, h);
						line = line.substring(h);
					}
					y += (charWidth + charPitch);
				}
				// An empty source line still uses one line of space, so blank lines keep their
				// place.
				if (wrapLine.length() <= 0) {
					y += (charWidth + charPitch);
				}
				// Source lines are joined with "\r", and the wrapped pieces of one source line are
				// also separated by "\r".
				if (i >= 1) {
					dstVal += "\r";
				}
				dstVal += wrapLine;
			}
			result = dstVal;
		}
		return result;
	}

	/**
	 * 文字列をバイト列にエンコードします。
	 * 
	 * @param src 文字列
	 * @param charset 文字コード
	 * @param isValid 有効文字以外をエラーとする場合は{@code true}
	 * @return バイト列
	 * @throws FieldValueException 有効文字以外が存在し{@code isValid}が
	 * {@code true}の場合
	 */
	private byte[] encode(final String src, final Charset charset,
			final boolean isValid) throws FieldValueException {
		byte[] dst = null;
		Encoding enc = new Encoding(charset);
		dst = enc.encode(src);
		// Decoding the bytes again reveals characters the charset cannot hold. When isValid is
		// true, the error quotes the first differing char, or the whole surrogate pair that starts
		// there.
		String as = enc.decode(dst);
		if (isValid && !as.equals(src)) {
			char chars1[] = as.toCharArray();
			char chars2[] = src.toCharArray();
			int index = -1;
			for (int i = 0; i < chars1.length && i < chars2.length; i++) {
				if (chars1[i] != chars2[i]) {
					index = i;
					break;
				}
			}
			boolean withSurrogate = false;
			if (index >= 0 && index + 1 < chars2.length) {
				withSurrogate = Character.isSurrogatePair(chars2[index],
						chars2[index + 1]);
			}
			int len = withSurrogate ? 2 : 1;
			String str = src.substring(index, index + len);
			String format = ExceptionMessages.getFieldValueInvalidCharacterString();
			format = String.format(format, str);
			throw new FieldValueException(format);
		}
		return dst;
	}

	/**
	 * バイト列を文字列にデコードします。
	 * 
	 * @param src バイト列
	 * @param charset 文字コード
	 * @return 文字列
	 */
	private String decode(final byte[] src, final Charset charset) {
		Encoding enc = new Encoding(charset);
		return enc.decode(src);
	}

	/**
	 * 最大長以内で文字の途中にかからないバイト長を返します。
	 */
	private int fitCharBoundary(final byte[] src, final int maxLen,
			final Charset charset) {
		Encoding enc = new Encoding(charset);
		String full = enc.decode(src);
		byte[] head = new byte[maxLen];
		System.arraycopy(src, 0, head, 0, maxLen);
		String part = enc.decode(head);
		// If the text decoded from the first maxLen bytes is a prefix of the full decoded text,
		// maxLen already ends on a character boundary.
		if (full.startsWith(part)) {
			return maxLen;
		}
		// Otherwise characters are dropped from the end of the decoded head until it is a prefix.
		// The re-encoded length of that head, capped at maxLen, is returned.
		while ((part.length() > 0) && !full.startsWith(part)) {
			part = part.substring(0, part.length() - 1);
		}
		return Math.min(maxLen, enc.encode(part).length);
	}

}
