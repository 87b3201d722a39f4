/*
 * Describes one print item of a format: its name and type come from file data, and a printable
 * flag is kept on the object.
 */
package jp.co.telrinia.smapri;

public class PrintItem extends FormatItem {
	private static final long serialVersionUID = -1672412191209601236L;
	
	/**
	 * Not read from file data; defaults to true and changes only through setPrintable.
	 */
	private boolean mIsPrintable = true;
	
	PrintItem(FormatPrintItemFileData fileData, FormatItemFinder formatItemFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatItemFinder, projectFinder);
	}

	public String getPrintItemName() {
		FormatPrintItemFileData fileData = (FormatPrintItemFileData) getFileData();
		return fileData.getPrintItemName();
	}
	
	public PrintItemType getPrintItemType() {
		FormatPrintItemFileData fileData = (FormatPrintItemFileData) getFileData();
		return PrintItemType.valueOfFileData(fileData.getPrintItemType());
	}
	
	public boolean isPrintable() {
		return mIsPrintable;
	}
	
	public void setPrintable(boolean printable) {
		mIsPrintable = printable;
	}
}
