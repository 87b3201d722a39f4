/*
 * Null-safe front for an Index that answers project-wide questions for field entries and settings
 * objects: directory, resolution, auto cut, maximum height, padding rule, printer number, and
 * formats, tables and fonts by ID number. Each method forwards to the Index given to the
 * constructor. When that Index is null, each method returns a fixed fallback instead of failing:
 * null, 0, false, or true for auto cut.
 */
package jp.co.telrinia.smapri;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

/**
 * このクラスは、フォーマットに依存しないパラメータの取得を代行するクラスです。
 */
class ProjectItemFinder implements Serializable {
	private static final long serialVersionUID = -4254071721789566583L;
	
	/**
	 * Every lookup goes to this Index; it is set only by the constructor, and while it is null
	 * every query returns its fallback value.
	 */
	private Index mIndex = null;
	
	public ProjectItemFinder(Index index) {
		mIndex = index;
	}
	
	public String getDirectoryPath() {
		// A missing or empty path gives null, the same as having no Index; otherwise the parent
		// directory of the stored path is returned, e.g. "dir/file" gives "dir".
		String pathName = mIndex == null ? null : mIndex.getPathName();
		if (pathName == null || pathName.length() <= 0) {
			return null;
		}
		File file = new File(pathName);
		return file.getParent();
	}
	
	public int getResolution() {
		return mIndex == null ? 0 : mIndex.getResolution();
	}
	
	/**
	 * 自動ラベルカット設定を返す。
	 * @return 自動ラベルカット設定
	 */
	public boolean isAutoEjectionCut() { 
		// With no Index, auto ejection cut falls back to true, while the padding flag below falls
		// back to false.
		return mIndex == null ? true : mIndex.isAutoEjectionCut();
	}
	
	public int getMaxHeight() {
		return mIndex == null ? 0 : mIndex.getMaxHeight();
	}
	
	/**
	 * テーブル登録番号のパディング設定を取得する。
	 * @return 0パディングを許容する場合は真
	 */
	public boolean isAllowZeroPaddingTableRegistrationNo() {
		return mIndex == null ? false : mIndex.isAllowZeroPaddingTableRegistrationNo();
	}
	
	public Format findFormat(int idNumber) 
			throws IOException, InvalidXMLDocumentException
	{
		// Shorthand that always passes true for the printer number check.
		return findFormat(idNumber, true);
	}
	
	public Format findFormat(int idNumber, boolean checkPrinterNo)
			throws IOException, InvalidXMLDocumentException
	{
		return mIndex == null ? null : mIndex.getFormatByIdNumber(idNumber, checkPrinterNo);
	}
	
	public Table findTable(int idNumber)
			throws FileNotFoundException, IOException, InvalidXMLDocumentException
	{
		return mIndex == null ? null : mIndex.getTableByIdNumber(idNumber);
	}
	
	public File findFontFile(int idNumber)
			throws FileNotFoundException, IOException, InvalidXMLDocumentException
	{
		return mIndex == null ? null : mIndex.getFontFileByIdNumber(idNumber);
	}
	
	public Typeface findTypeFace(int idNumber, 
			boolean isLogging, 
			int logLevel,
			Context context) 
					throws IOException, InvalidXMLDocumentException 
	{
		return mIndex == null ? null : mIndex.getTypeFaceByIdNumber(
				idNumber, 
				isLogging, 
				logLevel,
				context);
	}
	
	/**
	 * Linear scan of the Index's font list; the first font with a matching ID number wins, so
	 * duplicates resolve to the earliest one, and null comes back when nothing matches or there is
	 * no Index.
	 */
	public EmbeddedFontInfo FindFontInfo(int idNumber) {
		EmbeddedFontInfo fontInfo = null;
		if (mIndex != null) {
			for (EmbeddedFontInfo f : mIndex.getFonts()) {
				if (f.getIdNumber() == idNumber) {
					fontInfo = f;
					break;
				}
			}
		}
		return fontInfo;
	}
	
	public String getPrinterNo() {
		return mIndex == null ? null : mIndex.getPrinterNo();
	}
}
