/*
 * Keeps an ARGB image in memory as a flat int array and converts it to and from the Windows BMP
 * format. decode reads the little-endian headers, builds a palette for files with 8 bits per pixel
 * or fewer, then unpacks each padded row into the array top row first, whatever the stored row
 * order. save writes a fixed 54-byte header followed by 24-bit rows stored bottom-up, which drops
 * alpha.
 */
package jp.co.telrinia.smapri;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 印字用のビットマップ（ARGBの画素）。Windows ビットマップ（BMP、無圧縮の 1/4/8/24/32 ビット）を
 * 読み込み、24 ビットの BMP として保存します。
 */
public class Bitmap {

	private final int mWidth;
	private final int mHeight;
	/**
	 * Row-major, top row first; pixel (x, y) sits at index y * mWidth + x.
	 */
	private final int[] mPixels;

	public Bitmap(int width, int height) {
		// Negative sizes clamp to 0, and every pixel starts opaque white.
		mWidth = Math.max(0, width);
		mHeight = Math.max(0, height);
		mPixels = new int[mWidth * mHeight];
		java.util.Arrays.fill(mPixels, 0xFFFFFFFF);
	}

	/**
	 * BMP のバイト列からビットマップを作成します。
	 * 
	 * @throws IOException 形式が BMP でないか、対応していない場合
	 */
	public static Bitmap decode(byte[] data) throws IOException {
		// 54 bytes is the 14-byte file header plus the 40-byte info header, the least a readable
		// file can have.
		if (data == null || data.length < 54 || data[0] != 'B' || data[1] != 'M') {
			throw new IOException("not a bitmap file");
		}
		int offset = readInt(data, 10);
		int headerSize = readInt(data, 14);
		int width = readInt(data, 18);
		int height = readInt(data, 22);
		int bits = readShort(data, 28);
		int compression = readInt(data, 30);
		// Only uncompressed files are accepted.
		if (compression != 0 || width <= 0 || height == 0) {
			throw new IOException("unsupported bitmap file");
		}
		// A positive height means rows are stored bottom-up; a negative one means top-down.
		boolean bottomUp = height > 0;
		height = Math.abs(height);
		int[] palette = null;
		if (bits <= 8) {
			int colors = readInt(data, 46);
			// A colour count of 0 means the full palette, e.g. 8 bits gives 256 entries.
			if (colors == 0) {
				colors = 1 << bits;
			}
			palette = new int[colors];
			for (int i = 0; i < colors; i++) {
				// The palette follows the file header and the info header; each 4-byte entry is
				// blue, green, red and an unused byte, and alpha is set opaque.
				int p = 14 + headerSize + i * 4;
				palette[i] = 0xFF000000 | ((data[p + 2] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
			}
		} else if (bits != 24 && bits != 32) {
			throw new IOException("unsupported bitmap file");
		}
		// Rows are padded to a multiple of 4 bytes, e.g. width 3 at 24 bits is 72 bits, so (72 +
		// 31) / 32 * 4 = 12 bytes.
		int stride = ((width * bits + 31) / 32) * 4;
		if (offset + stride * height > data.length) {
			throw new IOException("bitmap file is too short");
		}
		Bitmap bitmap = new Bitmap(width, height);
		for (int y = 0; y < height; y++) {
			int row = offset + (bottomUp ? height - 1 - y : y) * stride;
			for (int x = 0; x < width; x++) {
				int color;
				if (palette != null) {
					int bitPos = x * bits;
					// Packed indexes are read high bits first, e.g. at 4 bits x = 1 has bitPos 4,
					// shift 8 - 4 - 4 = 0 and mask 0xF, giving the low nibble of the first byte;
					// indexes past the palette become black.
					int index = ((data[row + bitPos / 8] & 0xFF) >> (8 - bits - bitPos % 8)) & ((1 << bits) - 1);
					color = index < palette.length ? palette[index] : 0xFF000000;
				} else {
					// For 32-bit files the fourth byte of each pixel is skipped and alpha is set
					// opaque.
					int p = row + x * (bits / 8);
					color = 0xFF000000 | ((data[p + 2] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
				}
				bitmap.setPixel(x, y, color);
			}
		}
		return bitmap;
	}

	/**
	 * 色の明度（HSL の L、0 から 255）を取得します。
	 */
	public static int getLightness(int color) {
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		// Grey level from the brightest and darkest channels, e.g. pure red (255, 0, 0) gives 127.
		return (max + min) / 2;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * Callers must keep 0 <= x < width and 0 <= y < height.
	 */
	public int getPixel(int x, int y) {
		return mPixels[y * mWidth + x];
	}

	public void setPixel(int x, int y, int color) {
		mPixels[y * mWidth + x] = color;
	}

	/**
	 * 24 ビットの BMP として保存します。
	 */
	public void save(OutputStream outputStream) throws IOException {
		// Each 24-bit row is padded to a multiple of 4 bytes, as in decode.
		int stride = ((mWidth * 24 + 31) / 32) * 4;
		int imageSize = stride * mHeight;
		byte[] header = new byte[54];
		header[0] = 'B';
		header[1] = 'M';
		// File size is the 54-byte header plus the pixel data, which starts right after the header
		// at offset 54.
		writeInt(header, 2, 54 + imageSize);
		writeInt(header, 10, 54);
		writeInt(header, 14, 40);
		writeInt(header, 18, mWidth);
		writeInt(header, 22, mHeight);
		// One plane and 24 bits per pixel; the compression field stays 0.
		header[26] = 1;
		header[28] = 24;
		writeInt(header, 34, imageSize);
		outputStream.write(header);
		// One reused row buffer; its padding bytes are never written, so they stay zero.
		byte[] row = new byte[stride];
		// A positive height in the header means bottom-up rows, so the last row is written first.
		for (int y = mHeight - 1; y >= 0; y--) {
			for (int x = 0; x < mWidth; x++) {
				int color = getPixel(x, y);
				row[x * 3] = (byte) color;
				row[x * 3 + 1] = (byte) (color >> 8);
				row[x * 3 + 2] = (byte) (color >> 16);
			}
			outputStream.write(row);
		}
	}

	/**
	 * Little-endian, as BMP headers are stored.
	 */
	private static int readInt(byte[] data, int pos) {
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
	}

	private static int readShort(byte[] data, int pos) {
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
	}

	private static void writeInt(byte[] data, int pos, int value) {
		data[pos] = (byte) value;
		data[pos + 1] = (byte) (value >> 8);
		data[pos + 2] = (byte) (value >> 16);
		data[pos + 3] = (byte) (value >> 24);
	}
}
