/*
 * Builds a monochrome raster print command. Pixels are packed one bit each, most significant bit
 * leftmost, into rows of whole bytes. getCommand prefixes the data with ESC, 'G', 'B' and the byte
 * dimensions as zero-padded decimal text.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * グラフィックコマンドクラス
 * 
 * コマンド生成時にエラーがあるときは、nullを返さず、例外(IOException)を投げる。
 * 
 *
 */
public class GraphicCommand {
	/** 幅 */
	private int mWidth;
	/** 高さ */
	private int mHeight;
	/** コマンドデータの配列 */
	private byte[] mCommandData;

	/**
	 * グラフィックコマンドクラスのコンストラクタ
	 * @param width 幅
	 * @param height 高さ
	 */
	public GraphicCommand(int width, int height) {
		mWidth = width;
		mHeight = height;
		// The buffer holds widthBytes per row for heightBytes*8 rows, so the height is rounded up
		// to a multiple of 8; width 10 and height 20 give 2*3*8 = 48 bytes.
		mCommandData = new byte[getWidthBytes() * getHeightBytes() * 8];
	}

	/**
	 * ピクセルを設定する。
	 * @param x X座標
	 * @param y Y座標
	 * @param pixelColor 色
	 */
	public void setPixel(int x, int y, int pixelColor) {
		if ((x < 0) || (mWidth <= x) || (y < 0) ||  (mHeight <= y)) {
			//範囲外
			return;
		}
		int lightness = Bitmap.getLightness(pixelColor);
		// Pixels with lightness below 128 set their bit and lighter ones stay 0. For x=10, y=1
		// with width 10: byte 1*2+1 = 3, mask 0x01<<5 = 0x20.
		if (lightness < 128) {
			int widthBytePos = x / 8;
			int bitPos = x % 8;
			byte byteValue = (byte)(0x01 << (7 - bitPos));
			int pos = y * getWidthBytes() + widthBytePos;
			mCommandData[pos] |= byteValue;
		}
	}

	/**
	 * コマンドを取得する。
	 * @return コマンドデータの配列(空の場合はサイズ0の配列)
	 * @throws IOException IO例外
	 */
	public byte[] getCommand() throws IOException {
		// A zero width or height gives an empty buffer, which is returned as is with no header.
		if (mCommandData.length <= 0) {
			return mCommandData;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write((int)0x1b);
			bos.write((int)'G');
			bos.write((int)'B');
			// %03d pads to at least three digits, so 2 becomes "002".
			byte[] widthBytesStr = String.format(
					"%03d",getWidthBytes()).getBytes("US-ASCII");
			bos.write(widthBytesStr);
			byte[] heightBytesStr = String.format(
					"%03d", getHeightBytes()).getBytes("US-ASCII");
			bos.write(heightBytesStr);
			bos.write(mCommandData);
			return bos.toByteArray();
		} finally {
			bos.close();
		}
	}
	
	/**
	 * 横方向のバイト数を取得する。
	 * @return 横方向のバイト数
	 */
	protected int getWidthBytes() {
		//ピクセル数は8の倍数に切り上げる。
		int widthBytes = mWidth / 8;
		if ((mWidth % 8) > 0) {
			++widthBytes;
		}
		return widthBytes;
	}

	/**
	 * 縦方向のバイト数を取得する。
	 * @return 縦方向のバイト数
	 */
	protected int getHeightBytes() {
		//ピクセル数は8の倍数に切り上げる。
		int heightBytes = mHeight / 8;
		if ((mHeight % 8) > 0) {
			++heightBytes;
		}
		return heightBytes;
	}
}
