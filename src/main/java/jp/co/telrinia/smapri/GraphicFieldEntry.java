/*
 * Holds the value a caller puts into a graphic input field, either as a string (mValue) or as raw
 * image bytes (mGraphic). Layout data such as size, scale factors and the default image come from
 * the FormatGraphicFieldEntryFileData. Each setter clears the other form, then checks the new
 * value by building a FieldValue for this field's ID and computing its output. On any failure both
 * fields are restored and a FieldValueException is thrown. getPrintGraphic renders through
 * GraphicFieldValue, and getPrintValue returns null because printing goes through the image.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * グラフィックフィールドエントリクラス
 * 
 *
 */
public class GraphicFieldEntry extends FieldEntry {
	/** このオブジェクトのシリアル番号 */
	private static final long serialVersionUID = -2935652016865562855L;
	/** グラフィック(フィールドに設定される値) */
	private byte[] mGraphic = null;

	/**
	 * グラフィックフィールドエントリクラスのコンストラクタ
	 * @param fileData フォーマットファイルデータ
	 * @param formatFinder フォーマットアイテムファインダ
	 * @param projectFinder プロジェクトファインダ
	 */
	/*package*/ GraphicFieldEntry(FormatGraphicFieldEntryFileData fileData, 
			FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	/* (非 Javadoc)
	 * グラフィックフィールドエントリの複製を作成する。
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		GraphicFieldEntry entry = (GraphicFieldEntry)super.clone();
		//グラフィック
		// - byte[]はcloneのデフォルトでは、参照をコピーするのみなので、
		//   配列もコピーする。
		if (mGraphic != null) {
			entry.mGraphic = new byte[mGraphic.length];
			System.arraycopy(mGraphic, 0, entry.mGraphic, 
							 0, mGraphic.length);
		} else {
			entry.mGraphic = null;
		}
		return entry;
	}

	/* (非 Javadoc)
	 * フィールド名を取得する。
	 * @see jp.co.telrinia.smapri.FieldItem#getFieldName()
	 */
	@Override
	public String getFieldName() {
		FormatGraphicFieldEntryFileData fileData 
			= (FormatGraphicFieldEntryFileData)getFileData();
		return fileData.getName();
	}

	/* (非 Javadoc)
	 * 値を設定する。
	 * @see jp.co.telrinia.smapri.FieldItem#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) 
			throws InputCheckException, FieldValueException {
		// Both old values are saved before any change so a failed check can put the entry back
		// exactly as it was.
		String BackupValue = mValue;
		mValue = value;
		byte[] BackupGraphic = mGraphic;
		// A string value and a graphic are exclusive: setting one drops the other.
		mGraphic = null;
		//再取得・チェック
		if (value != null) {
			try {
				int fieldIdNumber = getFieldIdNumber();
				FormatItemFinder formatFinder = getFormatFinder();
				ProjectItemFinder projectFinder = getProjectFinder();
				FieldValue fieldValue = new FieldValue(fieldIdNumber, 
						formatFinder, projectFinder, null);
				// The computed string is discarded; the call only serves to make FieldValue throw
				// if the new value is unusable for this field.
				fieldValue.getFieldValueString();
			} catch (FieldValueException e) {
				e.printStackTrace();
				mValue = BackupValue;
				mGraphic = BackupGraphic;
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				mValue = BackupValue;
				mGraphic = BackupGraphic;
				throw new FieldValueException(e.getMessage(), e);
			}
		}
	}

	/* (非 Javadoc)
	 * 印字値を取得する。
	 * @see jp.co.telrinia.smapri.FieldItem#getPrintValue()
	 */
	@Override
	public String getPrintValue() throws FieldValueException {
		//グラフィックフィールドエントリは、印字イメージから印刷を行う。
		return null;
	}

	/* (非 Javadoc)
	 * 入力項目か否かを取得する。
	 * @see jp.co.telrinia.smapri.FieldEntry#isInputItem()
	 */
	@Override
	public boolean isInputItem() {
		return true;
	}

	/* (非 Javadoc)
	 * 値が設定されているか否か調べる。
	 * @see jp.co.telrinia.smapri.FieldEntry#isValueSet()
	 */
	@Override
	public boolean isValueSet() {
		// The entry counts as set when either the string or the graphic is non-null; both null
		// means unset.
		String value = getValue();
		byte[] graphic = getGraphic();
		return (!((value == null) && (graphic == null)));
	}

	/* (非 Javadoc)
	 * 接頭辞を取得する。
	 * @see jp.co.telrinia.smapri.FieldEntry#getPrefix()
	 */
	@Override
	public String getPrefix() throws FieldValueException {
		//なし
		return null;
	}

	/* (非 Javadoc)
	 * 接尾辞を取得する。
	 * @see jp.co.telrinia.smapri.FieldEntry#getSuffix()
	 */
	@Override
	public String getSuffix() throws FieldValueException {
		//なし
		return null;
	}

	/* (非 Javadoc)
	 * 既定値を取得する。
	 * @see jp.co.telrinia.smapri.FieldEntry#getDefaultValue()
	 */
	@Override
	public String getDefaultValue() throws FieldValueException {
		return null;
	}

	/**
	 * 解像度を取得する。
	 * @return 解像度
	 */
	public int getResolution() {
		// The resolution comes from the project finder, not from this field's file data.
		return getProjectFinder().getResolution();
	}

	/**
	 * サイズ種別を取得する。
	 * @return サイズ種別
	 */
	public GraphicSizeType getSizeType() {
		// FIXED only when both scale factors are NaN; if either one is a number the size is
		// VARIABLE, so NaN and 1.0 give VARIABLE.
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		float hsf = graphicFieldEntry.getHorizontalScaleFactor();
		float vsf = graphicFieldEntry.getVerticalScaleFactor();
		if (Float.isNaN(hsf) && Float.isNaN(vsf)) {
			return GraphicSizeType.FIXED;
		} else {
			return GraphicSizeType.VARIABLE;
		}
	}

	/**
	 * 幅を取得する。
	 * @return 幅
	 */
	public int getWidth() {
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		return graphicFieldEntry.getWidth();
	}

	/**
	 * 高さを取得する。
	 * @return 高さ
	 */
	public int getHeight() {
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		return graphicFieldEntry.getHeight();
	}

	/**
	 * 水平スケーリングファクタを取得する。
	 * @return 水平スケーリングファクタ
	 */
	public float getHorizontalScaleFactor() {
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		return graphicFieldEntry.getHorizontalScaleFactor();
	}

	/**
	 * 垂直スケーリングファクタを取得する。
	 * @return 垂直スケーリングファクタ
	 */
	public float getVerticalScaleFactor() {
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		return graphicFieldEntry.getVerticalScaleFactor();
	}

	/**
	 * 最大幅を取得する。
	 * @return 最大幅
	 */
	public int getMaxWidth() {
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		return graphicFieldEntry.getMaxWidth();
	}

	/**
	 * 最大高さを取得する。
	 * @return 最大高さ
	 */
	public int getMaxHeight() {
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		return graphicFieldEntry.getMaxHeight();
	}

	/**
	 * 既定イメージ(編集設定画面から設定された値)を取得する。
	 * @return 既定イメージ
	 * @throws FieldValueException フィールド値例外
	 */
	public byte[] getDefaultGraphic() throws FieldValueException {
		FormatGraphicFieldEntryFileData graphicFieldEntry 
			= (FormatGraphicFieldEntryFileData)getFileData();
		byte[] data = graphicFieldEntry.getDefaultGraphic();
		// A missing default image is returned as an empty array rather than null, so callers can
		// test its length without a null check.
		if (data == null) {
			return new byte[0];
		}
		return data;
	}

	/**
	 * グラフィック(フィールドに設定される値)を取得する。
	 * @return (フィールドに設定される)グラフィック
	 */
	public byte[] getGraphic() {
		return mGraphic;
	}

	/**
	 * 印字グラフィックを取得する。
	 * @return 印字グラフィック
	 * @throws FieldValueException フィールド値例外
	 */
	public byte[] getPrintGraphic() throws FieldValueException {
		// A new GraphicFieldValue is created for this field's ID on every call; nothing is cached
		// here.
		int fieldIdNumber = getFieldIdNumber();
		FormatItemFinder formatFinder = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		GraphicFieldValue graphicFieldValue 
			= new GraphicFieldValue(fieldIdNumber, formatFinder, projectFinder, null);
		return graphicFieldValue.getPrintGraphic();
	}

	/**
	 * 画像データを設定する。
	 * @param data 画像データ
	 * @throws FieldValueException フィールド値例外
	 */
	public void setGraphic(byte[] data) 
			throws FieldValueException {
		// Mirrors setValue: the graphic replaces any string value, and a null array clears both. A
		// failed getFieldValueBytes check restores both earlier values before the exception
		// leaves.
		byte[] BackupGraphic = mGraphic;
		mGraphic = data;
		String BackupValue = mValue;
		mValue = null;
		//再取得・チェック
		if (data != null) {
			try {
				int fieldIdNumber = getFieldIdNumber();
				FormatItemFinder formatFinder = getFormatFinder();
				ProjectItemFinder projectFinder = getProjectFinder();
				FieldValue fieldValue = new FieldValue(fieldIdNumber, 
						formatFinder, projectFinder, null);
				fieldValue.getFieldValueBytes();
			} catch (FieldValueException e) {
				e.printStackTrace();
				mGraphic = BackupGraphic;
				mValue = BackupValue;
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				mGraphic = BackupGraphic;
				mValue = BackupValue;
				throw new FieldValueException(e.getMessage(), e);
			}
		}
	}

	/**
	 * 画像データを設定する。
	 * @param inputStream 画像データの入れられた入力ストリーム
	 * @throws IOException 入出力例外
	 * @throws FieldValueException フィールド値例外
	 */
	public void setGraphic(InputStream inputStream) 
			throws IOException, FieldValueException {
		// The stream is read to its end before the check runs; it is not closed here, so the
		// caller keeps ownership of it.
		setGraphic(getAllData(inputStream));
	}

	/**
	 * 入力ストリームからすべてのデータを取得する。
	 * @param inputStream 画像データの入れられた入力ストリーム
	 * @return すべてのデータ
	 * @throws IOException 入出力例外
	 */
	private static byte[] getAllData(InputStream inputStream) throws IOException {
		// Reads in 8192-byte chunks until read returns -1, and a read of zero bytes writes
		// nothing. The offset stays 0 because each chunk is written from the start of the buffer.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int offset = 0;
			int readSize = inputStream.read(buffer);
			while (readSize >= 0) {
				if (readSize > 0) {
					outputStream.write(buffer, offset, readSize);
				}
				//次の読み込み
				readSize = inputStream.read(buffer);
			}
			return outputStream.toByteArray();
		} finally {
			outputStream.close();
		}
	}
}
