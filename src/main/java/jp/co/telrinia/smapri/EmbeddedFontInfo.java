/*
 * Exposes the index entry for one embedded font: fields pass through from the file data, the
 * selection text becomes a set of font natures, and the font's file resolves against a root
 * directory.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.util.EnumSet;

public class EmbeddedFontInfo {

	private IndexFontFileData mFileData;

	private String mRootPath;
	
	EmbeddedFontInfo(IndexFontFileData fileData, String rootPath) {
		mFileData = fileData;
		mRootPath = rootPath;
	}
	
	public int getIdNumber() {
		return mFileData.getIdNumber();
	}
	
	public String getName() {
		return mFileData.getName();
	}
	
	public String getFamily() {
		return mFileData.getFamily();
	}
	
	public String getSubFamily() {
		return mFileData.getSubFamily();
	}
	
	public EnumSet<FontNatureType> getSelection() {
		String value = mFileData.getSelection();
		EnumSet<FontNatureType> result = FontNatureType.valueOfFileData(value);
		return result;
	}
	
	/**
	 * Returns null for a missing or empty path; '/' separators in the stored path become the
	 * platform's separator before joining, e.g. "fonts/a.ttf" becomes "fonts\a.ttf" under
	 * mRootPath on Windows.
	 */
	public File getFile() {
		String fileName = mFileData.getFilePathName();
		if (fileName == null) {
			return null;
		}
		if (fileName.length() <= 0) {
			return null;
		}
		
        if (File.separatorChar != '/') {
            // 実行環境のデフォルトのファイル区切り文字に変換する.
            fileName = fileName.replace('/', File.separatorChar);
        }
        File result = new File(mRootPath, fileName);
		return result;
	}
}
