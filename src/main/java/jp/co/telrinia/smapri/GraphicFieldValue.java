/*
 * Turns a format's table or graphic field entries into one print bitmap and exposes it in two
 * forms. getPrintGraphic saves the bitmap as bytes via Bitmap.save, and getPrintCommand converts
 * it pixel by pixel into a GraphicCommand raster. Both start from getPrintBitmap, which scans
 * every field entry of the format finder and fails with a FieldValueException when none yields a
 * bitmap. Save and command failures are reported as FieldValueException with messages from
 * ExceptionMessages.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**
 * グラフィックフィールド値クラス
 * 
 *
 */
class GraphicFieldValue extends FieldValue {
	/** このクラスのシリアル番号 */
	private static final long serialVersionUID = 7816279262120692074L;

	/**
	 * グラフィックフィールド値クラスのコンストラクタ
	 * @param fileData フォーマットファイルデータ
	 * @param formatFinder フォーマットアイテムファインダ
	 * @param projectFile プロジェクトファイルファインダ
	 */
	/*package*/ GraphicFieldValue(FormatGraphicFieldValueFileData fileData, 
			FormatItemFinder formatFinder, ProjectItemFinder projectFile) {
		super(fileData, formatFinder, projectFile);
	}

	/**
	 * グラフィックフィールド値クラスのコンストラクタ
	 * @param fieldIdNumber フィールドID
	 * @param formatFinder フォーマットアイテムファインダ
	 * @param projectFile プロジェクトファイルファインダ
	 * @param translatedStrings 翻訳用文字列（加工対象文字列）の配列
	 */
	/*package*/ GraphicFieldValue(int fieldIdNumber, 
			FormatItemFinder formatFinder, ProjectItemFinder projectFile, 
			List<FieldValue> translatedStrings) {
		super(fieldIdNumber, 
				formatFinder, projectFile, translatedStrings);
	}

	/* (非 Javadoc)
	 * グラフィックフィールド値の複製を作成する。
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * 印字グラフィックを取得する。
	 * @return 印字グラフィック
	 * @throws FieldValueException フィールド値例外
	 */
	public byte[] getPrintGraphic() throws FieldValueException {
		// A null result from getPrintBitmap gives null here rather than an exception.
		Bitmap bitmap = getPrintBitmap();
		if (bitmap == null) {
			return null;
		}
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				bitmap.save(outputStream);
				// The bytes are taken before the finally block closes the stream.
				return outputStream.toByteArray();
			} finally {
				outputStream.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new FieldValueException(
					ExceptionMessages.getFieldValueGraphicFailedToSaveBitmapDataString());
		}
	}

	/* (非 Javadoc)
	 * 印字コマンドを取得する。
	 * @see jp.co.telrinia.smapri.FieldValue#getPrintCommand()
	 */
	@Override
	public byte[] getPrintCommand(int resolution) throws FieldValueException {
		Bitmap bitmap = getPrintBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		GraphicCommand printCommand = new GraphicCommand(width, height);
		// Pixels are copied row by row; GraphicCommand decides from each pixel's lightness which
		// bits to set.
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				printCommand.setPixel(j, i, bitmap.getPixel(j, i));
			}
		}
		try {
			return printCommand.getCommand();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new FieldValueException(
					ExceptionMessages.getFieldValueGraphicFailedToSaveCommandDataString());
		}
	}
	
	/**
	 * 印字ビットマップを取得する。
	 * @return 印字ビットマップ
	 * @throws FieldValueException フィールド値例外
	 */
	public Bitmap getPrintBitmap() throws FieldValueException {
		try {
			boolean found = false;
			Bitmap printBitmap = null;
			// Entries other than TableFieldEntry and GraphicFieldEntry, and entries whose
			// getFieldBitmap gives null, are skipped without setting found.
			Iterator<FieldEntry> it = getFormatFinder().getFieldEntries().iterator();
			while (it.hasNext()) {
				FieldEntry fieldEntry = it.next();
				if (fieldEntry instanceof TableFieldEntry) {
					TableFieldEntry tableFieldEntry = (TableFieldEntry)fieldEntry;
					Bitmap bitmap = getFieldBitmap(tableFieldEntry);
					if (bitmap == null) {
						continue;
					}
					// printBitmap is overwritten on every match, so with several matching entries
					// the last one in iteration order is returned.
					printBitmap = getPrintBitmap(tableFieldEntry, bitmap);
				} else if (fieldEntry instanceof GraphicFieldEntry) {
					GraphicFieldEntry graphicFieldEntry = (GraphicFieldEntry)fieldEntry;
					Bitmap bitmap = getFieldBitmap(graphicFieldEntry);
					if (bitmap == null) {
						continue;
					}
					printBitmap = getPrintBitmap(graphicFieldEntry, bitmap);
				} else {
					continue;
				}
				found = true;
			}
			// found is false only when no table or graphic entry produced a bitmap; an empty entry
			// list also ends here.
			if (!found) {
				throw new FieldValueException(
						ExceptionMessages.getFieldValueNoFieldEntryString());
			}
			return printBitmap;
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			throw new FieldValueException(ex.getMessage(), ex);
		}
	}
}
