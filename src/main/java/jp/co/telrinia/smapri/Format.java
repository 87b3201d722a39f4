/*
 * Wraps one format file listed by an index and turns its parsed records into editable format
 * items. Until the file is loaded, the id number and name come from the package setters; after
 * loading, they and the other settings come from the parsed FormatFileData. getItems builds one
 * item per recognised record, sharing one FormatItemFinder and one ProjectItemFinder, and caches
 * the list; load() clears that cache so the items are rebuilt from the new data. The date-time
 * overrides feed printing and fall back to the clock when unset, and the static comparators order
 * formats by file id, setting id, search name or search barcode.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * フォーマットファイルを表すクラスです。索引ファイルの定義から生成され、
 * 読み込んだファイルデータの項目からモデルオブジェクト（書式項目）を作ります。
 */
public class Format extends XMLFormatFile {

	private static final long serialVersionUID = 6137905463526102147L;

	private final String mSearchName;
	private final String mSearchBarcode;
	private final String mGroup;
	private final Index mIndex;

	/** 索引ファイルから設定された識別番号と名称（ファイル未読込の場合に使います） */
	private int mIdNumber = 0;
	private String mName = null;

	/** 書式項目（読み込んだファイルデータから作成し、入力値を保持します） */
	private ArrayList<FormatItem> mItems = null;

	private Calendar mCurrentDateTime = null;
	private Calendar mRealTimeDateTime = null;
	private boolean mAllowNoPrice = false;

	/**
	 * Search name, search barcode and group are fixed here and never change; the index is kept
	 * only so that each ProjectItemFinder can be built from it.
	 */
	Format(File file, String searchName, String searchBarcode, String group, Index index) {
		super(file);
		mSearchName = searchName;
		mSearchBarcode = searchBarcode;
		mGroup = group;
		mIndex = index;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy builds its own items, so entered values are not shared.
		Format copy = (Format) super.clone();
		copy.mItems = null;
		return copy;
	}

	@Override
	public String toString() {
		return toString(getIdNumber(), getName());
	}

	@Override
	public void load() throws IOException, InvalidXMLDocumentException {
		// The cache is cleared before the reload, so it is cleared even if loading throws; the
		// next getItems builds fresh items and drops any values entered into the old ones.
		mItems = null;
		super.load();
	}

	@Override
	protected XMLFormatFileData createFileData() {
		return new FormatFileData();
	}

	private FormatFileData getFormatFileData() {
		return (FormatFileData) getFileData();
	}

	public int getIdNumber() {
		FormatFileData data = getFormatFileData();
		// Once file data exists, the file's number wins over the one set from the index; before
		// that, mIdNumber is returned, which is 0 if it was never set.
		return (data == null) ? mIdNumber : data.getIdNumber();
	}

	void setIdNumber(int idNumber) {
		mIdNumber = idNumber;
	}

	public String getName() {
		FormatFileData data = getFormatFileData();
		return (data == null) ? mName : data.getName();
	}

	void setName(String name) {
		mName = name;
	}

	public String getSearchName() {
		return mSearchName;
	}

	public String getSearchBarcode() {
		return mSearchBarcode;
	}

	public String getGroup() {
		return mGroup;
	}

	public String getEncodingName() {
		FormatFileData data = getFormatFileData();
		// Gives an empty name before loading; getCharset passes this name on, so an unknown or
		// unloaded encoding surfaces as one of the two declared charset exceptions.
		return (data == null) ? "" : data.getEncoding();
	}

	public Charset getCharset() throws IllegalCharsetNameException, UnsupportedCharsetException {
		return Charset.forName(getEncodingName());
	}

	public BigDecimal getTaxDiscountPercent() {
		FormatFileData data = getFormatFileData();
		// Null until the file is loaded, so callers must check before doing arithmetic with it.
		return (data == null) ? null : data.getTaxDiscountPercent();
	}

	public BigDecimal getTax2() {
		FormatFileData data = getFormatFileData();
		return (data == null) ? null : data.getTax2();
	}

	public boolean isZeroPricePrinting() {
		FormatFileData data = getFormatFileData();
		// Gives false until the file is loaded; isVariableSize below follows the same rule.
		return (data != null) && data.isZeroPricePrinting();
	}

	public boolean isAllowNoPrice() {
		return mAllowNoPrice;
	}

	public boolean isVariableSize() {
		FormatFileData data = getFormatFileData();
		return (data != null) && data.isVariableSize();
	}

	public int getHeight() {
		FormatFileData data = getFormatFileData();
		// Gives 0 until the file is loaded; getWidth below follows the same rule.
		return (data == null) ? 0 : data.getHeight();
	}

	public int getWidth() {
		FormatFileData data = getFormatFileData();
		return (data == null) ? 0 : data.getWidth();
	}

	/**
	 * 印字に使う現在日時を取得します。設定されていない場合は呼び出し時点の日時です。
	 */
	public Calendar getCurrentDateTime() {
		return (mCurrentDateTime == null) ? Calendar.getInstance() : mCurrentDateTime;
	}

	public void setCurrentDateTime(Calendar currentDateTime) {
		mCurrentDateTime = currentDateTime;
	}

	/**
	 * リアルタイムクロックの日時を取得します。設定されていない場合は現在日時です。
	 */
	public Calendar getRealTimeDateTime() {
		// With no real-time value set, this follows getCurrentDateTime, so setting only the
		// current date-time moves both.
		return (mRealTimeDateTime == null) ? getCurrentDateTime() : mRealTimeDateTime;
	}

	public void setRealTimeDateTime(Calendar realTimeDateTime) {
		mRealTimeDateTime = realTimeDateTime;
	}

	ProjectItemFinder getProjectFinder() {
		// Builds a new finder on every call rather than keeping one.
		return new ProjectItemFinder(mIndex);
	}

	/**
	 * 書式項目の一覧を取得します。ファイルが読み込まれていない場合は空の一覧です。
	 * 項目は最初の呼び出しで作られ、入力値とともに保持されます。
	 */
	public List<FormatItem> getItems() {
		// When the file is not loaded, a new empty list is returned without being cached, so a
		// call made after a later load still builds the items; once cached, the same mutable list
		// is returned on every call.
		if (mItems == null) {
			ArrayList<FormatItem> items = new ArrayList<FormatItem>();
			FormatFileData data = getFormatFileData();
			if (data == null) {
				return items;
			}
			// Both finders are built once and shared by every item created in this pass.
			FormatItemFinder formatFinder = new FormatItemFinder(this);
			ProjectItemFinder projectFinder = getProjectFinder();
			for (FileData itemData : data.getItems()) {
				FormatItem item = createItem(itemData, formatFinder, projectFinder);
				// Records of a type createItem does not know give null and are dropped, so the
				// list can be shorter than the file's record list.
				if (item != null) {
					items.add(item);
				}
			}
			mItems = items;
		}
		return mItems;
	}

	/**
	 * Picks the item class by testing the record's class in this fixed order and returning the
	 * first match; anything unmatched gives null.
	 */
	private static FormatItem createItem(FileData d, FormatItemFinder f, ProjectItemFinder p) {
		if (d instanceof FormatCommandFileData) return new Command((FormatCommandFileData) d, f, p);
		if (d instanceof FormatVariableSizeCommandFileData) return new VariableSizeCommand((FormatVariableSizeCommandFileData) d, f, p);
		if (d instanceof FormatTextDataFileData) return new TextData((FormatTextDataFileData) d, f, p);
		if (d instanceof FormatBinaryDataFileData) return new BinaryData((FormatBinaryDataFileData) d, f, p);
		if (d instanceof FormatSpeedSettingsFileData) return new SpeedSettings((FormatSpeedSettingsFileData) d, f, p);
		if (d instanceof FormatDepthSettingsFileData) return new DepthSettings((FormatDepthSettingsFileData) d, f, p);
		if (d instanceof FormatPositionCorrectionSettingsFileData) return new PositionCorrectionSettings((FormatPositionCorrectionSettingsFileData) d, f, p);
		if (d instanceof FormatSheetCutSettingsFileData) return new SheetCutSettings((FormatSheetCutSettingsFileData) d, f, p);
		if (d instanceof FormatEjectionCutSettingsFileData) return new EjectionCutSettings((FormatEjectionCutSettingsFileData) d, f, p);
		if (d instanceof FormatTextFieldEntryFileData) return new TextFieldEntry((FormatTextFieldEntryFileData) d, f, p);
		if (d instanceof FormatBarcodeFieldEntryFileData) return new BarcodeFieldEntry((FormatBarcodeFieldEntryFileData) d, f, p);
		if (d instanceof FormatPriceFieldEntryFileData) return new PriceFieldEntry((FormatPriceFieldEntryFileData) d, f, p);
		if (d instanceof FormatDateTimeFieldEntryFileData) return new DateTimeFieldEntry((FormatDateTimeFieldEntryFileData) d, f, p);
		if (d instanceof FormatSequenceFieldEntryFileData) return new SequenceFieldEntry((FormatSequenceFieldEntryFileData) d, f, p);
		if (d instanceof FormatTableFieldEntryFileData) return new TableFieldEntry((FormatTableFieldEntryFileData) d, f, p);
		if (d instanceof FormatGraphicFieldEntryFileData) return new GraphicFieldEntry((FormatGraphicFieldEntryFileData) d, f, p);
		if (d instanceof FormatBinaryFieldEntryFileData) return new BinaryFieldEntry((FormatBinaryFieldEntryFileData) d, f, p);
		if (d instanceof FormatQuantityFieldEntryFileData) return new QuantityFieldEntry((FormatQuantityFieldEntryFileData) d, f, p);
		if (d instanceof FormatPresetNumberFieldEntryFileData) return new PresetNumberFieldEntry((FormatPresetNumberFieldEntryFileData) d, f, p);
		if (d instanceof FormatPresetNameFieldEntryFileData) return new PresetNameFieldEntry((FormatPresetNameFieldEntryFileData) d, f, p);
		if (d instanceof FormatPrinterNoFieldEntryFileData) return new PrinterNoFieldEntry((FormatPrinterNoFieldEntryFileData) d, f, p);
		if (d instanceof FormatDisplayFileData) return new Display((FormatDisplayFileData) d, f, p);
		if (d instanceof FormatTextFieldValueFileData) return new TextFieldValue((FormatTextFieldValueFileData) d, f, p);
		if (d instanceof FormatGraphicFieldValueFileData) return new GraphicFieldValue((FormatGraphicFieldValueFileData) d, f, p);
		if (d instanceof FormatBinaryFieldValueFileData) return new BinaryFieldValue((FormatBinaryFieldValueFileData) d, f, p);
		if (d instanceof FormatFieldLengthFileData) return new FieldLength((FormatFieldLengthFileData) d, f, p);
		if (d instanceof FormatPrintHistoryFileData) return new PrintHistory((FormatPrintHistoryFileData) d, f, p);
		return null;
	}

	/**
	 * For example, (12, "Label") gives "[12] Label", and (12, null) gives "[12]".
	 */
	static String toString(int idNumber, String name) {
		String s = "[" + Integer.toString(idNumber) + "]";
		if (name != null) {
			s += (" " + name);
		}
		return s;
	}

	static Comparator<Format> getIdNumberComparator() {
		return new Comparator<Format>() {
			public int compare(Format left, Format right) {
				// Uses getIdNumber, so loaded formats sort by the file's number and unloaded ones
				// by the number set from the index.
				return Integer.compare(left.getIdNumber(), right.getIdNumber());
			}
		};
	}

	/**
	 * 設定された識別番号（索引ファイルから設定された番号、設定されていない場合はファイルの番号）の順に並べます。
	 */
	static Comparator<Format> getSettingIdNumberComparator() {
		return new Comparator<Format>() {
			public int compare(Format left, Format right) {
				return Integer.compare(left.getSettingIdNumber(), right.getSettingIdNumber());
			}
		};
	}

	private int getSettingIdNumber() {
		// This is the opposite priority to getIdNumber: a nonzero index number wins over the
		// file's. For example, index 5 and file 3 give 5; index 0 and file 3 give 3.
		return (mIdNumber != 0) ? mIdNumber : getIdNumber();
	}

	static Comparator<Format> getSearchNameComparator() {
		return new Comparator<Format>() {
			public int compare(Format left, Format right) {
				// Null names count as empty and so sort first; String.compareTo orders by UTF-16
				// code unit and is case-sensitive.
				return nonNull(left.getSearchName()).compareTo(nonNull(right.getSearchName()));
			}
		};
	}

	static Comparator<Format> getSearchBarcodeComparator() {
		return new Comparator<Format>() {
			public int compare(Format left, Format right) {
				return nonNull(left.getSearchBarcode()).compareTo(nonNull(right.getSearchBarcode()));
			}
		};
	}

	private static String nonNull(String s) {
		return (s == null) ? "" : s;
	}
}
