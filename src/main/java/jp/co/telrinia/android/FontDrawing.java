/*
 * Renders text in black into a fixed-size bitmap filled with white, then turns the bitmap into a
 * graphic command through GraphicCommand. Callers first set a typeface with setFontFile or
 * setTypeFace, a positive text size, and any alignment, wrapping, byte-limit and pitch settings.
 * They then call drawText and finally getGraphicCommand. drawText uses SplitLines to break the
 * text at newlines, at line-feedable characters, at the bitmap width, at a byte limit measured by
 * getByteCount, and optionally per character. It then places each line using the vertical and
 * horizontal alignment.
 */
package jp.co.telrinia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

import jp.co.telrinia.android.smapri.SQLiteLog;
import jp.co.telrinia.smapri.GraphicCommand;
import jp.co.telrinia.smapri.HorizontalAlignmentType;
import jp.co.telrinia.smapri.VerticalAlignmentType;

/**
 * フォントの描画ライブラリ.
 */
public class FontDrawing {

    /**
     * 描画先.
     */
    private Bitmap mBitmap;
    /**
     * キャンバス.
     */
    private Canvas mCanvas;

    /**
     * ＴＴＦファイル.
     */
    private File mFontFile;
    /**
     * 描画に使用するフォント.
     */
    private Typeface mTypeface;
    /**
     * 文字サイズ.
     */
    private float mTextSize;
    /**
     * 文字横幅.
     */
    private float mTextScaleX;
    /**
     * 水平位置.
     */
    private HorizontalAlignmentType mHorizontalAlignment;
    /**
     * 垂直位置.
     */
    private VerticalAlignmentType mVerticalAlignment;
    /**
     * １行の最大バイト数.
     */
    private int mMaxByteCountPerLine;
    /**
     * 文字セット.
     */
    private Charset mCharset;
    /**
     * １文字単位で折り返し.
     */
    private boolean mCharacterWrap;
    /**
     * 改行可能文字.
     */
    private String mLineFeedableCharacters;

    /**
     * 文字ピッチ.
     */
    private float mCharacterPitch;
    /**
     * 行ピッチ.
     */
    private float mLineFeedPitch;
    /**
     * アンダーライン.
     */
    private boolean mUnderline;
    /**
     * 取り消し線.
     */
    private boolean mStrikethrough;

    /**
     * コンストラクタ.
     * @param width 横サイズ
     * @param height 縦サイズ
     */
    public FontDrawing(int width, int height) {
        // RGB_565 has no alpha channel. The canvas is filled with white so that pixels never drawn
        // stay white, while text is painted black.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);

        mFontFile = null;
        mTypeface = null;
        // A size of 0 makes drawText return without drawing until setTextSize gives a positive
        // value.
        mTextSize = (float)0.0;
        mTextScaleX = (float)1.0;

        mHorizontalAlignment = HorizontalAlignmentType.ALIGN_LEFT;
        mVerticalAlignment = VerticalAlignmentType.ALIGN_TOP;

        // A limit of 0 turns the byte check in SplitLines off. The charset stays null until
        // setMaxByteCountPerLine supplies one.
        mMaxByteCountPerLine = 0;
        mCharset = null;
        mCharacterWrap = false;
        // An empty string means lines are broken only by width, the byte limit and character wrap.
        mLineFeedableCharacters = "";

        mCharacterPitch = (float)0.0;
        mLineFeedPitch = (float)0.0;

        mUnderline = false;
        mStrikethrough = false;
    }

    /**
     * 描画先の横サイズを取得する.
     */
    public int getWidth() {
        return mBitmap.getWidth();
    }

    /**
     * 描画先の縦サイズを取得する.
     */
    public int getHeight() {
        return mBitmap.getHeight();
    }

    /**
     * ＴＴＦファイルを取得する.
     */
    public File getFontFile() {
        return mFontFile;
    }

    /**
     * ＴＴＦファイルを設定する.
     */
    public void setFontFile(File ttfFile, boolean outLogOK, int logLevel, Context ctx) {
        mFontFile = ttfFile;
        // The font file is read here. The log line is written only when outLogOK is true and
        // logLevel is exactly 4.
        mTypeface = Typeface.createFromFile(ttfFile);
        if (outLogOK == true) {
            if (logLevel == 4) {
                SQLiteLog.iSqlite("Typeface.createFromFile", ctx);
            }
        }
    }

    /**
     * フォントを設定する.
     */
    public void setTypeFace(Typeface face) {
        mTypeface = face;
    }

    /**
     * 文字サイズを取得する.
     */
    public float getTextSize() {
        return mTextSize;
    }

    /**
     * 文字サイズを設定する.
     */
    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    /**
     * 文字横幅を取得する.
     */
    public float getTextScaleX() {
        return mTextScaleX;
    }

    /**
     * 文字横幅を設定する.
     */
    public void setTextScaleX(float textScaleX) {
        mTextScaleX = textScaleX;
    }

    /**
     * 水平位置を取得する.
     */
    public HorizontalAlignmentType getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    /**
     * 水平位置を設定する.
     */
    public void setHorizontalAlignment(HorizontalAlignmentType horizontalAlignment) {
        mHorizontalAlignment = horizontalAlignment;
    }

    /**
     * 垂直位置を取得する.
     */
    public VerticalAlignmentType getVerticalAlignment() {
        return mVerticalAlignment;
    }

    /**
     * 垂直位置を設定する.
     */
    public void setVerticalAlignment(VerticalAlignmentType verticalAlignment) {
        mVerticalAlignment = verticalAlignment;
    }

    /**
     * １行の最大バイト数を取得する.
     */
    public int getMaxByteCountPerLine() {
        return mMaxByteCountPerLine;
    }

    /**
     * 文字セットを取得する.
     */
    public Charset getCharset() {
        return  mCharset;
    }

    /**
     * １行の最大バイト数と文字セットを設定する.
     */
    public void setMaxByteCountPerLine(int maxByteCountPerLine, Charset charset) {
        // The limit and charset are set together because getByteCount encodes with mCharset. A
        // positive limit with a null charset makes SplitLines throw a NullPointerException there.
        mMaxByteCountPerLine = maxByteCountPerLine;
        mCharset = charset;
    }

    /**
     * １文字単位で折り返すかどうか取得する.
     */
    public boolean getCharacterWrap() {
        return mCharacterWrap;
    }

    /**
     * １文字単位で折り返すかどうかを設定する.
     */
    public void setCharacterWrap(boolean characterWrap) {
        mCharacterWrap = characterWrap;
    }

    /**
     * 改行可能文字を取得する.
     */
    public String getLineFeedableCharacters() {
        return mLineFeedableCharacters;
    }

    /**
     * 改行可能文字を設定する.
     */
    public void setLineFeeableCharacters(String lineFeedableCharacters) {
        // Each character of this string is a break point. The break falls after that character, so
        // the character stays at the end of the current line.
        mLineFeedableCharacters = lineFeedableCharacters;
    }

    /**
     * 文字ピッチを取得する.
     */
    public float getCharacterPitch() {
        return mCharacterPitch;
    }

    /**
     * 文字ピッチを設定する.
     */
    public void setCharacterPitch(float characterPitch) {
        mCharacterPitch = characterPitch;
    }

    /**
     * 行ピッチを取得する.
     */
    public float getLineFeedPitch() {
        return mLineFeedPitch;
    }

    /**
     * 行ピッチを設定する.
     */
    public void setLineFeedPitch(float lineFeedPitch) {
        mLineFeedPitch = lineFeedPitch;
    }

    /**
     * 下線を取得する.
     */
    public boolean getUnderline() {
        return mUnderline;
    }

    /**
     * 下線を設定する.
     */
    public void setUnderline(boolean underline) {
        mUnderline = underline;
    }

    /**
     * 取り消し線を取得する.
     */
    public boolean getStrikethrough() {
        return mStrikethrough;
    }

    /**
     * 取り消し線を設定する.
     */
    public void setStrikethrough(boolean strikethrough) {
        mStrikethrough = strikethrough;
    }

    /**
     * テキストを描画する.
     * @param text 文字列
     */
    public void drawText(String text) {

        // Without a typeface and a positive size and scale, nothing is drawn and the bitmap is
        // left as it was.
        if (mTypeface == null || !(mTextSize > 0) || !(mTextScaleX > 0)) {
            return;
        }

        // ペイントを設定する.
        Paint paint = new Paint();
        paint.setTypeface(mTypeface);
        paint.setTextSize(mTextSize);
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        // Ascent and font spacing are read before the horizontal scale is applied, because the
        // scale only changes widths. Ascent is negative, so y = -ascent puts the first baseline
        // where the top of the text touches y 0.
        float ascent = paint.ascent();
        float fontHeight = paint.getFontSpacing();
        paint.setTextScaleX(mTextScaleX);

        // テキストを行に分割する.
        String[] lines = SplitLines(text, paint);
        // This is the height of the whole text block. For example, fontHeight 20 with 3 lines and
        // a line pitch of 4 gives 60 + 8 = 68.
        float fontHeightMax = fontHeight * lines.length + mLineFeedPitch * (lines.length - 1);
        // 垂直位置の調整.
        float y = -ascent;      // Y座標の調整.
        switch (mVerticalAlignment) {
            case ALIGN_CENTER:
                // Math.max clamps the offset at 0, so a block taller than the bitmap stays
                // top-aligned instead of moving up past the top edge.
                y += Math.max((float)0.0, (mBitmap.getHeight() - fontHeightMax) / 2);
                break;

            case ALIGN_BOTTOM:
                y += Math.max((float)0.0, mBitmap.getHeight() - fontHeightMax);
                break;

            default:
                // 何もしない.
                break;
        }

        // 行ごとにループさせる.
        for (String elem : lines) {
            int textLength = elem.length();
            // An empty line still takes up a full line height plus the line pitch.
            if (textLength <= 0) {          // 空行を描画しない.
                y += mLineFeedPitch + fontHeight;
                continue;
            }

            float textWidth;
            int textGraphemeCount;
            float x;

            // The scale is reset for every line because the underline step below changes it to
            // stretch the spaces.
            paint.setTextScaleX(mTextScaleX);

            // 文字単位で描画するか決める.
            if (mCharacterPitch != (float)0.0
                    || mHorizontalAlignment == HorizontalAlignmentType.ALIGN_EVEN) {
                // 下線・取り消し線は最後にまとめて描画する.
                paint.setUnderlineText(false);
                // Drawing one character at a time would break the line through each character, so
                // the decoration is drawn once over the whole span after the loop.
                paint.setStrikeThruText(false);

                // テキスト幅を取得する.
                float[] widths = new float[textLength];
                // getTextWidths gives one width per UTF-16 unit, so the array length is the string
                // length and not the code point count.
                paint.getTextWidths(elem, widths);
                textWidth = (float)0.0;
                textGraphemeCount = 0;
                // Zero widths are skipped. textGraphemeCount ends one past the last non-zero
                // width, counted in code points.
                for (int i = 0; i < textLength; i++) {
                    if (widths[i] != (float)0.0) {
                        textWidth += widths[i];
                        // Example: "A", "B" and one surrogate pair have length 4 with non-zero
                        // widths at 0, 1 and 2. codePointCount(0, 3) counts the lone high
                        // surrogate as one, which gives 3.
                        textGraphemeCount = elem.codePointCount(0, i + 1);
                    }
                }

                // 文字ピッチを含めたテキスト幅.
                float totalWidth = textWidth + mCharacterPitch * (textGraphemeCount - 1);

                // 水平位置と文字間隔の調整.
                float startX;
                // xPitch is the gap added after each character. It equals the character pitch
                // except in the spread case of even alignment.
                float xPitch;
                switch (mHorizontalAlignment) {
                    case ALIGN_CENTER:
                        // There is no clamp here, so a line wider than the bitmap starts at a
                        // negative x and is cut on both sides.
                        startX = (mBitmap.getWidth() - totalWidth) / (float) 2.0;
                        xPitch = mCharacterPitch;
                        break;
                    case ALIGN_RIGHT:
                        startX = mBitmap.getWidth() - totalWidth;
                        xPitch = mCharacterPitch;
                        break;
                    case ALIGN_EVEN:
                        // A single character cannot be spread, so even alignment centers it
                        // instead.
                        if (textGraphemeCount == 1) {
                            startX = (mBitmap.getWidth() - totalWidth) / (float) 2.0;
                            xPitch = mCharacterPitch;
                        } else {
                            // 均等配置は左端から余白を文字間に割り振る.
                            startX = (float) 0.0;
                            // The free space is computed from textWidth and not totalWidth, so the
                            // spread gap replaces the pitch. Example: width 384, textWidth 84 and
                            // 4 characters give (384 - 84) / 3 = 100, so the last character ends
                            // at 384. Math.max never lets the gap drop below the character pitch.
                            xPitch = Math.max((mBitmap.getWidth() - textWidth) / (float)(textGraphemeCount - 1), mCharacterPitch);
                        }// end if
                        break;
                    case ALIGN_LEFT:
                    default:
                        startX = (float) 0.0;
                        xPitch = mCharacterPitch;
                        break;
                }// end switch

                // 文字単位ループ.
                x = startX;
                // i moves in UTF-16 units. A surrogate pair is drawn in one call, and its whole
                // width stands at its first unit.
                for (int i = 0; i < textLength; ) {
                    // サロゲートペアは２文字をまとめて１文字として扱う.
                    boolean isSurrogate = false;
                    // The bounds check keeps charAt(i + 1) inside the string when i is on the last
                    // unit.
                    if (i + 1 < textLength) {
                        if (Character.isSurrogatePair(elem.charAt(i), elem.charAt(i + 1))) {
                            isSurrogate = true;
                        }
                    }

                    //
                    //--------------------------
                    // 文字描画
                    //--------------------------
                    //

                    if (isSurrogate) {
                        mCanvas.drawText(elem, i, i + 2, x, y, paint);
                    } else {
                        mCanvas.drawText(elem, i, i + 1, x, y, paint);
                    }

                    // 次の文字座標.
                    x += widths[i] + xPitch;

                    // 次の文字に進める.
                    if (isSurrogate) {
                        i += 2;
                    } else {
                        i++;
                    }
                }
                // 最後の文字の後ろのピッチを除く.
                x -= xPitch;
                // After the pitch following the last character is removed, x - startX is the span
                // that was actually drawn. The decoration is stretched to that span.
                if (mUnderline == true || mStrikethrough == true) {
                    // 描画した幅に合わせて空白文字列を引き伸ばし、下線・取り消し線を描画する.
                    String underlineText = new String();
                    // One space per UTF-16 unit is just a base string; the scale set below fixes
                    // its final width.
                    for (int i = 0; i < textLength; i++) {
                        underlineText += " ";
                    }
                    float spaceWidth = paint.measureText(underlineText);
                    // spaceWidth is measured at mTextScaleX, so the ratio scales from there.
                    // Example: scale 1.0, a span of 200 and spaces measuring 50 give a scale of
                    // 4.0, so the spaces cover exactly 200.
                    paint.setTextScaleX(mTextScaleX * (x - startX) / spaceWidth);
                    paint.setUnderlineText(mUnderline);
                    paint.setStrikeThruText(mStrikethrough);
                    mCanvas.drawText(underlineText, startX, y, paint);
                }
            } else {

                // 下線・取り消し線を設定する.
                paint.setUnderlineText(mUnderline);
                // When the whole line is drawn in one call, Paint draws the underline and
                // strikethrough along with the text.
                paint.setStrikeThruText(mStrikethrough);

                // テキスト幅を取得する.
                textWidth = paint.measureText(elem);

                // 水平位置の調整.
                switch (mHorizontalAlignment) {
                    case ALIGN_CENTER:
                        // As with the per-character path, there is no clamp, so an overwide line
                        // starts at a negative x.
                        x = (mBitmap.getWidth() - textWidth) / (float)2.0;
                        break;
                    case ALIGN_RIGHT:
                        x = mBitmap.getWidth() - textWidth;
                        break;
                    case ALIGN_LEFT:
                        x = (float)0.0;
                        break;
                    default:
                        x = (float)0.0;
                        break;
                }

                mCanvas.drawText(
                        elem,
                        x, y,
                        paint
                );
            }

            // Every drawn line moves y by the same step used for empty lines, which matches the
            // block height used for vertical alignment.
            y += mLineFeedPitch + fontHeight;
        }
    }

    /**
     * グラフイックコマンドを取得する.
     */
    public byte[] getGraphicCommand() throws IOException {
        // Pixels are read into a single reused buffer one row at a time, so only one row of ints
        // is held in memory at once. Each ARGB value goes to GraphicCommand.setPixel before the
        // command bytes are built.
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        GraphicCommand gc = new GraphicCommand(width, height);

        int[] pixels = new int[width];

        for (int y = 0; y < height; y++) {
            mBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                gc.setPixel(x, y, pixels[x]);
            }
        }

        return gc.getCommand();
    }

    /**
     * ビットマップのリサイクル.
     */
    public void recycle() {
        // After this call, isRecycled returns true. Calling drawText or getGraphicCommand
        // afterwards would work on a recycled bitmap.
        mBitmap.recycle();
    }

    /**
     * ビットマップのリサイクル状態.
     */
    public boolean isRecycled() {
        return mBitmap.isRecycled();
    }

    /**
     * 行に分割する.
     * paint は文字幅の計測に使用する.
     */
    private String[] SplitLines(String text, Paint paint) {

        // Each returned line is either empty (from the source text) or has at least one character,
        // which the loops below rely on to make progress.
        ArrayList<String> lines = new ArrayList<String>();

        // CRLF and lone CR become LF. String.split drops trailing empty strings, so "a\n\n" gives
        // just ["a"], while "" gives one empty line.
        String[] temp = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");

        String lineFeedChars;

        // A null set of break characters is treated the same as an empty one.
        if (mLineFeedableCharacters == null) {
            lineFeedChars = "";
        } else {
            lineFeedChars = mLineFeedableCharacters;
        }

        for (String elem : temp) {
            // Empty source lines are kept so that drawText still moves down one line for them.
            if (elem.length() <= 0) {
                lines.add(elem);
                continue;
            }

            String concatString;
            // Each pass builds one output line from the front of elem, then cuts that line off
            // elem.
            while (elem.length() > 0) {
                concatString = "";

                // Once a piece does not fit, addFlag ends the inner loop. That piece is dropped
                // here and becomes the start of the next output line.
                boolean addFlag = true;
                int index = 0;
                while (index < elem.length() && addFlag == true) {
                    // 次の改行可能文字の位置を取得する.
                    int lineFeedCharIndex = -1;
                    // The break point is the smallest index among all break characters at or after
                    // index. Example: with breaks " ," and elem "ab,c d" at index 0, ',' is at 2
                    // and ' ' is at 4, so the piece is "ab,".
                    for (char lineFeedChar : lineFeedChars.toCharArray()) {
                        int keepLineFeedCharIndex = elem.indexOf(lineFeedChar, index);
                        if (keepLineFeedCharIndex >= 0) {
                            int minIndex;
                            if (lineFeedCharIndex >= 0) {
                                minIndex = Math.min(lineFeedCharIndex, keepLineFeedCharIndex);
                            } else {
                                minIndex = keepLineFeedCharIndex;
                            }
                            lineFeedCharIndex = minIndex;
                        }
                    }
                    // 改行可能文字までの文字列を取得する.
                    String add;
                    int nextIndex;
                    if (lineFeedCharIndex >= 0) {
                        nextIndex = lineFeedCharIndex + 1;
                        add = elem.substring(index, nextIndex);
                    } else {
                        nextIndex = elem.length();
                        add = elem.substring(index);
                    }
                    index = nextIndex;

                    // 取得した文字列を連結した際に指定した横幅に収まるかチェックする.
                    if (concatString.length() > 0) {
                        String temp1 = concatString + add;
                        int textLength = temp1.length();

                        // 最大バイト数を超えているか判断.
                        if (mMaxByteCountPerLine > 0) {
                            int byteCount = getByteCount(temp1);
                            if (mMaxByteCountPerLine < byteCount) {
                                addFlag = false;
                            }
                        }

                        // 収まる収まらないを判断.
                        float textWidthT;
                        // The width is measured the same way drawText lays the line out:
                        // measureText when there is no pitch, otherwise the sum of widths plus one
                        // pitch per gap between code points.
                        if (mCharacterPitch == (float)0.0) {
                            textWidthT = paint.measureText(temp1);
                        } else {
                            float[] widths = new float[textLength];
                            paint.getTextWidths(temp1, widths);
                            textWidthT = (float)0.0;
                            for (float width : widths) {
                                textWidthT += width;
                            }
                            // 文字ピッチを考慮する.
                            textWidthT += mCharacterPitch * (temp1.codePointCount(0, textLength) - 1);
                        }
                        // A line whose width equals the bitmap width exactly still fits.
                        if (mBitmap.getWidth() < textWidthT) {
                            addFlag = false;
                        }
                    }
                    if (addFlag == true) {
                        concatString += add;
                    }
                }

                // 上記までで作成された折り返し行で、最大バイト数を超えている場合は最大バイト数に収まるように文字を削除.
                if (mMaxByteCountPerLine > 0) {
                    // Only the first piece can exceed the limit at this point. The loop finds the
                    // first prefix that is too long and keeps the characters before it. Example:
                    // with 2 bytes per character and a limit of 5, the prefix of 3 characters is 6
                    // bytes at i = 2, so 2 characters are kept.
                    int byteCount = getByteCount(concatString);
                    if (mMaxByteCountPerLine < byteCount) {
                        int length = concatString.length();
                        int maxCharacterCount = 1;
                        for (int i = 0; i < length; i++) {
                            String temp1 = concatString.substring(0, i + 1);
                            int byteCount2 = getByteCount(temp1);
                            if (mMaxByteCountPerLine < byteCount2) {
                                if (i > 0 && Character.isSurrogatePair(concatString.charAt(i - 1), concatString.charAt(i))) {
                                    // If i falls on the second unit of a pair, the cut moves back
                                    // before the pair. When the pair starts the line (i is 1), the
                                    // cut moves forward to 2, keeping the whole pair even though
                                    // it is over the limit.
                                    i = (i > 1) ? i - 1 : i + 1;
                                }
                                // At least one unit is kept, so elem always shrinks.
                                maxCharacterCount = Math.max(1, i);
                                break;
                            }
                        }
                        concatString = concatString.substring(0, maxCharacterCount);
                    }
                }

                if (mCharacterWrap == true && concatString.length() > 0) {
                    int textWidth = mBitmap.getWidth();
                    int count = -1;
                    if (mCharacterPitch == (float)0.0) {
                        // breakText returns how many units, counted forward, fit in the bitmap
                        // width.
                        count = paint.breakText(concatString, true, textWidth, null);
                    } else {
                        int textLength = concatString.length();
                        float[] widths = new float[textLength];
                        paint.getTextWidths(concatString, widths);
                        float totalWidth = (float)0.0;
                        // count becomes the index of the first unit whose running width goes past
                        // the bitmap width. A pitch is added only after characters that fit, and
                        // count stays -1 if everything fits.
                        for (int i = 0; i < textLength && count < 0; ) {
                            // 文字ピッチを考慮する.
                            totalWidth += widths[i];
                            if (textWidth < totalWidth) {
                                    count = i;
                            } else {
                                totalWidth += mCharacterPitch;
                            }

                            // サロゲートペアは２文字分進める.
                            boolean isSurrogate = false;
                            if (i + 1 < textLength) {
                                if (Character.isSurrogatePair(concatString.charAt(i), concatString.charAt(i + 1))) {
                                    isSurrogate = true;
                                }
                            }

                            // 次の文字に進める.
                            if (isSurrogate) {
                                i += 2;
                            } else {
                                i++;
                            }
                        }
                    }
                    if (count >= 0) {
                        // 先頭がサロゲートペアの場合は最低２文字残す.
                        boolean isSurrogate = false;
                        if (concatString.length() > 1) {
                            if (Character.isSurrogatePair(concatString.charAt(0), concatString.charAt(1))) {
                                isSurrogate = true;
                            }
                        }
                        // A count of 0 (the first character alone is too wide) is raised to 1, or
                        // to 2 for a leading pair, so the line is never empty and is never cut
                        // inside that pair.
                        concatString = concatString.substring(0, isSurrogate ? Math.max(count, 2) : Math.max(count, 1));
                    }
                }

                lines.add(concatString);
                // The kept line is cut off the front of elem, and the rest is split on the next
                // pass.
                elem = elem.substring(concatString.length());
            }
        }
        return lines.toArray(new String[0]);
    }

    /**
     * サロゲートペア文字を１文字としたときのテキストのバイト数を取得する.
     */
    public int getByteCount(String concatString) {
        // The string is rebuilt one code point at a time. Each character the charset cannot encode
        // becomes '?', and a pair becomes '??'. The rebuilt string is then encoded and its byte
        // length returned. Example: "a" followed by an unencodable pair counts as the bytes of
        // "a??".
        char[] concatStringArray = concatString.toCharArray();

        // mCharset must already be set through setMaxByteCountPerLine; with a null charset this
        // throws a NullPointerException.
        CharsetEncoder charsetEncoder = mCharset.newEncoder();
        StringBuffer sb = new StringBuffer(concatStringArray.length);
        for (int i = 0; i < concatStringArray.length; ) {
            // サロゲートペアの２文字目を除外して文字単位の文字列を作成する.
            boolean isSurrogate = false;
            String character;
            if (i + 1 < concatStringArray.length) {
                if (Character.isSurrogatePair(concatStringArray[i], concatStringArray[i + 1])) {
                    isSurrogate = true;
                }
            }

            if (isSurrogate) {
                character = new String(concatStringArray, i, 2);
            } else {
                character = new String(concatStringArray, i, 1);
            }

            // 文字が変換できるか判定.
            if (charsetEncoder.canEncode(character)) {
                sb.append(character);
            } else {
                sb.append('?');
                if (isSurrogate) {
                    sb.append('?');
                }
            }

            // 次の文字に進める.
            if (isSurrogate) {
                i += 2;
            } else {
                i++;
            }
        }
        // 変換できない文字を置き換えた文字列を文字セットでエンコードし、そのバイト数を取得.
        String convertedString = sb.toString();
        ByteBuffer byteBuffer = mCharset.encode(convertedString);
        // The buffer returned by Charset.encode starts at position 0, so its limit equals the
        // number of bytes produced.
        int byteArrayLength = byteBuffer.limit();

        return byteArrayLength;
    }
}
