/*
 * Provides a read-only field entry that shows the printer number held by the project.
 */
package jp.co.telrinia.smapri;

public class PrinterNoFieldEntry extends FieldEntry {
	private static final long serialVersionUID = 2139369737402694394L;
	
	PrinterNoFieldEntry(FormatPrinterNoFieldEntryFileData fileData, FormatItemFinder formatItemFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatItemFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String getFieldName() {
		FormatPrinterNoFieldEntryFileData fileData = (FormatPrinterNoFieldEntryFileData) getFileData();
		// Returns the file data's name as is, with no fallback for null or empty.
		return fileData.getName();	
	}
	
	@Override
	public String getValue() {
		// Read from the project finder on every call rather than from a value stored in this
		// entry.
		return getProjectFinder().getPrinterNo();
	}
	
	// The printer number comes from the project and cannot be set
	@Override
	public void setValue(String value) throws InputCheckException, FieldValueException {
	}
}
