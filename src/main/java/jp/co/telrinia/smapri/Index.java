/*
 * Loads an index XML file and turns its entries into Format, Table, font and category objects,
 * caching each so repeated lookups return the same instances. Every lookup first takes the parsed
 * IndexFileData from the base class and falls back to null, false or zero when there is none, so
 * load() must run before results mean anything. File entries are resolved against the directory
 * holding the index file and cached by that absolute path. load() and clone() drop the caches,
 * which are then rebuilt lazily from the parsed data on next use. Categories are kept in memory
 * and updated through addCategories, which marks them referred for preset lookup.
 */
package jp.co.telrinia.smapri;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.telrinia.android.smapri.SQLiteLog;

///<summary>索引ファイルを扱うクラスです。</summary>
public class Index extends XMLFormatFile {
	///<summary>INDEX.XMLファイルのファイル名です。</summary>
	static final String FILE_NAME = "INDEX.XML";

	/// <summary> 
	/// Serialize ID for Serializable interface 
	/// </summary>  
	private static final long serialVersionUID = -2426871272778495813L;

	///<summary>索引ファイルで定義されたフォーマットの一覧です。</summary>
	private transient TreeMap<String, Format> mFormats = null;

	///<summary>索引ファイルで定義されたテーブルの一覧です。</summary>
	private transient TreeMap<String, Table> mTables = null;
	///<summary>組み込みフォントの情報の一覧です。</summary>
	private ArrayList<EmbeddedFontInfo> mFonts = null;
	///<summary>フォントのTypefaceキャッシュです。</summary>
	private transient TreeMap<Integer, Typeface> mTypeFace = null;

	/**
	 * Every category built from the index data, plus any created by addCategories, whether
	 * referred or not; getCategories filters this list, and null means it has not been built yet.
	 */
	private ArrayList<Category> mCategories = null;

	/**
	 * Set only through setPrinterNo; load() does not reset it and clone() does not clear it.
	 */
	private String mPrinterNo = "";

	/// <summary>ファイル名を指定してオブジェクトを初期化します。</summary>
	public Index( String PathName ) {
		super(PathName);
	}

	/// <summary>ファイルを指定してオブジェクトを初期化します。</summary>
	public Index( File file ) {
		super(file);
	}

	///<summary>複製を生成します。キャッシュは複製しません。</summary>
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy's caches are cleared so it builds its own lists and maps on first use rather
		// than sharing this instance's.
		Index copy = (Index)super.clone();

		copy.mFormats = null;
		copy.mTables = null;
		copy.mFonts = null;
		copy.mTypeFace = null;

		//定数プリセット用カテゴリ情報
		copy.mCategories = null;

		return copy;
	}

	///<summary>ファイルを読み込みます。</summary>
	@Override
	public void load() throws IOException,
							  InvalidXMLDocumentException {
		// Every cache is dropped before reparsing, including categories added by addCategories, so
		// nothing built from earlier file contents is handed out again.
		mFormats  = null;
		mTables   = null;
		mFonts    = null;
		mTypeFace = null;

		//定数プリセット用カテゴリ情報
		mCategories = null;

		super.load();
	}

	/**
	 * Like the getters below, returns a fallback value (null here) when no file data has been
	 * parsed.
	 */
	public String getProjectName() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		return data.getProjectName();
	}

	///<summary>商用フラグを取得します。</summary>
	public boolean isCommercialUse() {
		IndexFileData data = (IndexFileData)getFileData();		
		if( data == null ) {
			return false;
		}
		return data.isCommercialUse();
	}

	///<summary>適用するプリンターの型式を識別する文字列を取得します。</summary>
	public String getPrinterType() {
		IndexFileData data = (IndexFileData)getFileData();		
		if( data == null ) {
			return null;
		}
		return data.getPrinter();
	}

	///<summary>解像度を取得します。</summary>
	public int getResolution() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return 0;
		}
		// Negative values from the file are clamped, e.g. -5 gives 0.
		return Math.max(0, data.getResolution());
	}

	///<summary>自動切断を行うと印字できなくなるラベルの印字を行う場合の自動切断OFFを取得します。</summary>
	public boolean isAutoEjectionCut() {
		// Falls back to true, not false, when there is no parsed data.
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return true;
		}
		return data.isAutoEjectionCut();
	}

	///<summary>プリンターに登録されている最大のラベル高さを取得します。</summary>
	public int getMaxHeight() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return 0;
		}
		// Clamped the same way as getResolution.
		return Math.max(0, data.getMaxHeight());
	}

	///<summary>テーブル番を先頭の0でパディングすることを許可するか否かを取得します。</summary>
	public boolean isAllowZeroPaddingTableRegistrationNo() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return false;
		}
		return data.isAllowZeroPaddingTableRegistrationNo();
	}
	
	///<summary>TLプログラムで使用するSBPLのバージョンを取得します。</summary>
	public String getSBPLVersion() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		return data.getSBPLVersion();
	}

	///<summary>プリンター型式の識別文字列を取得します。</summary>
	public String getTargetName() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		return data.getTargetName();
	}

	///<summary>プリンターのバージョンまで識別するバージョン文字列を取得します。</summary>
	public String getTargetVersion() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		return data.getTargetVersion();
	}

	///<summary>幅シリアル拡張に該当するか、否かの設定を取得します。</summary>
	public boolean getIsPresetTableFormat() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return false;
		}
		return data.getIsPresetTableFile();
	}

	///<summary>幅シリアル拡張時のプリセットテーブルファイルのパス・ファイル名を取得します。</summary>
	public String getPresetTableFilePass() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		return data.getPresetTableFilePathName();
	}

	///<summary>幅シリアル拡張時の検索バーコード対応フォーマットファイルのパス・ファイル名を取得します。</summary>
	public String getPresetSupportSearchBarcodeFilePass() {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		return data.getPresetSupportSearchBarcodeFilePathName();
	}

	///<summary>カテゴリの定義階層数を取得します。 </summary>
	public int getCategoryRecursiveCount() {
		IndexFileData data = (IndexFileData)getFileData();
		return data.getCategoryRecursiveCount();
	}

	/**
	 * Built once from the font entries, each resolved against the index file's directory, then the
	 * same cached list is returned; with no file data it stays empty until load() clears it.
	 */
	public List<EmbeddedFontInfo> getFonts() {
		if( mFonts == null ) {
			mFonts = new ArrayList<EmbeddedFontInfo>();
			IndexFileData data = (IndexFileData)getFileData();
			if( data != null ) {
				String BaseDirPath = new File(getPathName()).getParent();
				for( IndexFontFileData info : data.getFonts()) {
					EmbeddedFontInfo f = new EmbeddedFontInfo( info, BaseDirPath );
					mFonts.add(f);
				}
			}
		}
		return mFonts;
	}

	//定数プリセット用カテゴリ情報　読み込み処理
	public List<Category> getCategories() {
		// mCategories is built once and keeps every category, but each call returns a new list
		// holding only those whose getRefer() is true, so changing the returned list does not
		// change the cache.
		if( mCategories == null ) {
			mCategories = new ArrayList<Category>();
			IndexFileData data = (IndexFileData)getFileData();
			if( data != null ) {
				ProjectItemFinder finder = new ProjectItemFinder(this);
				for( IndexCategoryFileData info : data.getCategories()) {
					Category c = new Category( info, finder );
					mCategories.add(c);
				}
			}
		}
		List<Category> ret = new ArrayList<Category>();
		for(Category c : mCategories){
			if(c.getRefer()){
				ret.add(c);
			}
		}
		return ret;
	}

	//定数プリセット用カテゴリ情報　登録・更新処理(subCategoryName/subSubCategoryNameがnull/空なら削除処理）
	public void addCategories(String categoryName, String subCategoryName, String subSubCategoryName, String filename) {
		// The depth from the index decides which level receives the file name: with depth 0 the
		// top category, with 1 the second level, with 2 the third; the levels above it are only
		// marked referred. Example: depth 1 with names "A", "B", null and filename "12" registers
		// 12 on A/B and only marks A referred.
		Category category = null;
		Category subCategory = null;
		Category subSubCategory = null;

		//カテゴリ階層数取得
		int cnt = getCategoryRecursiveCount();

		//カテゴリ登録は3までとする。
		if (cnt < 0 || cnt > 2) {
			// Depths outside 0 to 2 change nothing.
			return;
		}

		//カテゴリ名が空は処理しない
		if(categoryName == null || categoryName.isEmpty()) {
			return;
		}

		//カテゴリ階層数が0の場合は、1階層までの登録のみとする（カテゴリ名のみ）
		category = getCategory(categoryName);
		// Categories are looked up by name before being created, so repeating a call with the same
		// names reuses and adds to them instead of duplicating.
		if(cnt == 0) {
			addReferCategory(category, filename);
			return;
		} else {
			addReferCategory(category);
		}
		//1階層目にカテゴリ名を登録したのち、2階層目を登録する
		//カテゴリ名が空の場合は2階層目の正常な登録を行わない
		if (subCategoryName != null && !subCategoryName.isEmpty()) {
			//2階層目のカテゴリは1階層目のカテゴリを引数に、get
			subCategory = getCategory(category, subCategoryName);
			//カテゴリ階層数が1の場合、2階層目の登録までとする
			if (cnt == 1) {
				addReferCategory(subCategory, filename);
				return;
			} else {
				//カテゴリ階層数が2の場合　更に3階層までの登録とする
				addReferCategory(subCategory);
			}
			//2階層目までカテゴリを登録したのち、3階層目を登録する
			if (subSubCategoryName != null && !subSubCategoryName.isEmpty()) {
				//3階層目のカテゴリは2階層目のカテゴリを引数に、get
				subSubCategory = getCategory(subCategory, subSubCategoryName);
				// Only reached with depth 2; the deepest given name carries the file name.
				addReferCategory(subSubCategory, filename);
			} else {
				//何も指定されていない場合はカテゴリ定義をすべて削除する
				subCategory.DeleteForSearchNotRefer();
				// With depth 2 but no third name, DeleteForSearchNotRefer runs on the second level
				// and then the first; with no second name it runs on the first level alone.
				category.DeleteForSearchNotRefer();
			}
		} else {
			//何も指定されていない場合はカテゴリ定義をすべて削除する
			category.DeleteForSearchNotRefer();
		}
	}

	/**
	 * Clears the referred state of every cached category, including ones that getCategories would
	 * filter out, because it walks mCategories directly.
	 */
	public void deleteReferCategories(){
		//getCategoires 内で　mCategories　の生成も行っているため先に呼び出し
		getCategories();
		for(Category c : mCategories){
			c.deleteRefer();
		}
	}

	//定数プリセット用カテゴリ情報　指定されたカテゴリ名が存在しない場合、新規にカテゴリを追加
	private Category getCategory(String categoryName) {
		// Called only to make sure mCategories exists; its filtered return value is not needed
		// here.
		getCategories();
		for(Category c : mCategories){
			// The match is an exact, case-sensitive comparison and the first match wins.
			if(c.getName().equals(categoryName)) {
				return (c);
			}
		}

		//IndexCategoryFileDataの生成
		IndexCategoryFileData icf = new IndexCategoryFileData();

		// A new category is marked referred at once and lives only in mCategories, so the next
		// load() or clone() drops it.
		icf.setName(categoryName);
		icf.addRefer();

		//Categoryの生成、mCategoriesへの追加
		ProjectItemFinder finder = new ProjectItemFinder(this);
		Category c = new Category( icf, finder );
		mCategories.add(c);
		return (c);
	}

	// 指定の上位カテゴリ配下に指定した名前のカテゴリが存在しない場合は新規登録を行う。
	public Category getCategory(Category category, String subCategoryName) {
		//カテゴリの下にカテゴリを登録　データ一覧から検索する
		for(Category sc : category.getSubCategories(false)) {
			if(sc.getName().equals(subCategoryName)) {
				// An existing subcategory is marked referred before it is returned.
				sc.addRefer();
				return (sc);
			}
		}

		//存在しない場合は新規登録
		return(category.addSubCategories(subCategoryName));
	}

	//定数プリセット用カテゴリ情報　カテゴリの登録・更新
	private  void addReferCategory(Category category, String filename) {
		// This form registers the file name on the deepest level; the no-argument form below only
		// marks a level referred.
		category.addRefer(filename);
	}

	private void addReferCategory(Category category) {
		category.addRefer();
	}

	///<summary>フォーマット情報をもとに生成したFormatオブジェクトを一覧取得します。</summary>
	public SortedSet<Format> getFormats() throws IOException, InvalidXMLDocumentException {
		// Loads every format file by default.
		return getFormats(true);
	}

	///<summary>フォーマット情報をもとに生成したFormatオブジェクトを一覧取得します。</summary>
	public SortedSet<Format> getFormats(boolean AutoLoad) throws IOException, InvalidXMLDocumentException {
		// Each entry goes through getFormat, so entries pointing at one file give the same cached
		// Format; the TreeSet then keeps only one of any formats the id comparator treats as
		// equal.
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		Comparator<Format> c = Format.getIdNumberComparator();
		SortedSet<Format> ret = new TreeSet<Format>(c);
		for( IndexFormatFileData info : data.getFormats() ) {
			Format format = getFormat(info, AutoLoad);
			ret.add(format);
		}
		return ret;
	}

	///<summary>フォーマット情報をもとに生成したFormatオブジェクトを一覧取得します。</summary>
	public SortedSet<Format> getFormatsUseSettingIdNumberComparator(boolean AutoLoad) throws IOException, InvalidXMLDocumentException {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}

		// Same as getFormats but ordered by the setting id number comparator, which also decides
		// which of two equal-comparing formats is kept.
		Comparator<Format> c = Format.getSettingIdNumberComparator();
		SortedSet<Format> ret = new TreeSet<Format>(c);
		for( IndexFormatFileData info : data.getFormats() ) {
			Format format = getFormat(info, AutoLoad);
			ret.add(format);
		}
		return ret;
	}

	///<summary>指定された識別番号を持つフォーマットのFormatオブジェクトを取得します。</summary>
	public Format getFormatByIdNumber( int IdNumber ) throws IOException, InvalidXMLDocumentException {
		return getFormatByIdNumber(IdNumber, true);
	}

	///<summary>指定された識別番号を持つフォーマットのFormatオブジェクトを取得します。</summary>
	public Format getFormatByIdNumber( int IdNumber, boolean AutoLoad ) throws IOException, InvalidXMLDocumentException {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}

		IndexFormatFileData info = null;
		// Scans the whole list instead of stopping at the first match, so a second entry with the
		// same number raises an error; no match returns null.
		for( IndexFormatFileData current : data.getFormats() ) {
			if( current.getIdNumber() != IdNumber ) {
				continue;
			}
			if( info != null ) {
				//重複エントリー
				String msg = ExceptionMessages.getDuplicateFormatNumberString();
				throw new InvalidXMLDocumentException(msg);
			}
			info = current;
		}
		if( info == null ) {
			return null;
		}

		return getFormat(info, AutoLoad);
	}

	///<summary>指定された名称を持つフォーマットのFormatオブジェクトの一覧を取得します。</summary>
	public SortedSet<Format> findFormatBySearchName( String Name ) throws IOException, InvalidXMLDocumentException {
		return findFormatBySearchName(Name, true);
	}

	///<summary>指定された名称を持つフォーマットのFormatオブジェクトの一覧を取得します。</summary>
	public SortedSet<Format> findFormatBySearchName( String Name, boolean AutoLoad ) throws IOException, InvalidXMLDocumentException {
		// A null name becomes empty, and since entries with empty search names are skipped, null
		// or empty input always yields an empty set.
		if( Name == null ) {
			Name = "";
		}
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}

		Comparator<Format> c = Format.getIdNumberComparator();
		SortedSet<Format> ret = new TreeSet<Format>(c);
		for( IndexFormatFileData info : data.getFormats() ) {
			String SearchName = info.getSearchName();
			String current = (SearchName == null) ? "" : SearchName;
			if( current.length() <= 0 ) {
				//キーが空の場合は、以降の処理では除外
				continue;
			}
			if( !current.equals(Name) ) {
				//nameが指定した検索キーと違う場合も以降の処理は除外
				continue;
			}
			Format format = getFormat(info, AutoLoad);
			ret.add(format);
		}
		return ret;
	}

	/**
	 * 検索グループ引数のグループに属するフォーマットを取り出す ※検索名ではないことに注意
	 * ※引数：フォーマット情報等と違って、"グループ"名を指すため、検索Barcodeとセットで使わなければ一意にならない。
	 */
	public SortedSet<Format> findFormatByGroup( String group ) throws IOException, InvalidXMLDocumentException {
		return findFormatByGroup(group, true);
	}

	/**
	 * 検索グループ引数のグループに属するフォーマットを取り出す ※検索名ではないことに注意
	 * ※引数：フォーマット情報等と違って、"グループ"名を指すため、検索Barcodeとセットで使わなければ一意にならない。
	 */
	public SortedSet<Format> findFormatByGroup( String group, boolean AutoLoad ) throws IOException, InvalidXMLDocumentException {
		// Null or empty groups match nothing, for the same reason as in findFormatBySearchName.
		if( group == null ) {
			group = "";
		}
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}

		Comparator<Format> c = Format.getIdNumberComparator();
		SortedSet<Format> ret = new TreeSet<Format>(c);
		for( IndexFormatFileData info : data.getFormats() ) {
			String Group = info.getGroup();
			String current = (Group == null) ? "" : Group;
			if( current.length() <= 0 ) {
				//キーが空の場合は、以降の処理では除外
				continue;
			}
			if( !current.equals(group) ) {
				//groupが指定した検索キーと違う場合も以降の処理は除外
				continue;
			}
			Format format = getFormat(info, AutoLoad);
			ret.add(format);
		}
		return ret;
	}

    ///<summary>指定された名称で始まる名称を持つフォーマットのFormatオブジェクトの一覧を取得します。</summary>
	public SortedSet<Format> findFormatBySearchNameStartsWith( String prefix) throws IOException, InvalidXMLDocumentException {
		return findFormatBySearchNameStartsWith(prefix, true);
	}

	///<summary>指定された名称で始まる名称を持つフォーマットのFormatオブジェクトの一覧を取得します。</summary>
	public SortedSet<Format> findFormatBySearchNameStartsWith( String prefix, boolean AutoLoad) throws IOException, InvalidXMLDocumentException {
		// A null prefix becomes empty, and an empty prefix matches every entry with a non-empty
		// search name. Example: prefix "AB" keeps "AB" and "ABC" but not "XAB".
		if( prefix == null ) {
			prefix = "";
		}
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}

		// Ordered by search name rather than by id.
		Comparator<Format> c = Format.getSearchNameComparator();
		SortedSet<Format> ret = new TreeSet<Format>(c);
		for( IndexFormatFileData info : data.getFormats() ) {
			String SearchName = info.getSearchName();
			String current = (SearchName == null) ? "" : SearchName;
			if( current.length() <= 0 ) {
				//キーが空の場合は、以降の処理では除外
				continue;
			}
			if( !current.startsWith(prefix) ) {
				//prefixとnameが前方からの文字列比較で一致しない場合も以降の処理は除外
				continue;
			}
			Format format = getFormat(info, AutoLoad);
			ret.add(format);
		}
		return ret;
	}

	///<summary>指定された検索バーコードで始まる検索バーコードを持つフォーマットのFormatオブジェクトの一覧を取得します。</summary>
	public SortedSet<Format> findFormatBySearchBarcodeStartsWith(String prefix) throws IOException, InvalidXMLDocumentException {
		return findFormatBySearchBarcodeStartsWith(prefix, true);
	}

	///<summary>指定された検索バーコードで始まる検索バーコードを持つフォーマットのFormatオブジェクトの一覧を取得します。</summary>
	public SortedSet<Format> findFormatBySearchBarcodeStartsWith(String prefix, boolean AutoLoad) throws IOException, InvalidXMLDocumentException {
		if( prefix == null ) {
			prefix = "";
		}
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}

		// Ordered by search barcode; filtering follows the same rules as
		// findFormatBySearchNameStartsWith.
		Comparator<Format> c = Format.getSearchBarcodeComparator();
		SortedSet<Format> ret = new TreeSet<Format>(c);
		for( IndexFormatFileData info : data.getFormats() ) {
			String SearchBarcode = info.getSearchBarcode();
			String current = (SearchBarcode == null) ? "" : SearchBarcode;
			if( current.length() <= 0 ) {
				//キーが空の場合は、以降の処理では除外
				continue;
			}
			if( !current.startsWith(prefix) ) {
				//prefixとnameが前方からの文字列比較で一致しない場合も以降の処理は除外
				continue;
			}
			Format format = getFormat(info, AutoLoad);
			ret.add(format);
		}
		return ret;
	}

	///<summary>指定された検索バーコードを持つフォーマットのFormatオブジェクトを取得します。</summary>
	public Format getFormatBySearchBarcode(String Barcode) throws IOException, InvalidXMLDocumentException {
		return getFormatBySearchBarcode(Barcode, true);
	}

	///<summary>指定された検索バーコードを持つフォーマットのFormatオブジェクトを取得します。</summary>
	public Format getFormatBySearchBarcode(String Barcode, boolean AutoLoad) throws IOException, InvalidXMLDocumentException {
		// A null or empty barcode can match nothing, because empty keys are skipped, so the result
		// is null.
		if( Barcode == null ) {
			Barcode = "";
		}
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}

		IndexFormatFileData info = null;
		for( IndexFormatFileData current : data.getFormats() ) {
			String SearchBarcode = current.getSearchBarcode();
			String key = (SearchBarcode == null) ? "" : SearchBarcode;
			if( key.length() <= 0 ) {
				continue;
			}
			if( !key.equals(Barcode) ) {
				continue;
			}
			// Two entries with the same non-empty barcode are an error even when the first was
			// already found.
			if( info != null ) {
				//重複エントリー
				String msg = ExceptionMessages.getDuplicateSearchBarcodeString();
				throw new InvalidXMLDocumentException(msg);
			}
			info = current;
		}
		if( info == null ) {
			return null;
		}
		return getFormat(info, AutoLoad);
	}



	///<summary>Tableオブジェクトの一覧を取得します。</summary>
	public SortedSet<Table> getTables() throws IOException, InvalidXMLDocumentException {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		Comparator<Table> c = Table.getIdNumberComparator();
		SortedSet<Table> ret = new TreeSet<Table>(c);
		// Each table comes from getTable, which loads the table file the first time its path is
		// seen.
		for( IndexTableFileData info : data.getTables() ) {
			Table table = getTable(info);
			ret.add(table);
		}
		return ret;
	}

	///<summary>指定された識別番号を持つテーブルのTableオブジェクトを取得します。</summary>
	public Table getTableByIdNumber( int IdNumber ) throws IOException, InvalidXMLDocumentException {
		IndexFileData data = (IndexFileData)getFileData();
		if( data == null ) {
			return null;
		}
		IndexTableFileData info = null;
		for( IndexTableFileData current : data.getTables() ) {
			if( current.getIdNumber() != IdNumber ) {
				continue;
			}
			// Duplicate numbers throw, as in getFormatByIdNumber.
			if( info != null ) {
				//重複エントリー
				String msg = ExceptionMessages.getDuplicateTableNumberString();
				throw new InvalidXMLDocumentException(msg);
			}
			info = current;
		}
		if( info == null ) {
			return null;
		}
		return getTable(info);
	}

	///<summary>指定された識別番号で定義されたフォントファイルを取得します。</summary>
	public File getFontFileByIdNumber( int IdNumber ) throws IOException, InvalidXMLDocumentException {
		// Finds the single font entry with this number, then prefers its embedded file when that
		// file exists, and otherwise asks the stored font index by family and subfamily.
		EmbeddedFontInfo info = null;
		for( EmbeddedFontInfo current : getFonts() ) {
			if( current.getIdNumber() != IdNumber ) {
				continue;
			}
			if( info != null ) {
				//重複エントリー
				String msg = ExceptionMessages.getDuplicateFontNumberString();
				throw new InvalidXMLDocumentException(msg);
			}
			info = current;
		}
		if( info == null ) {
			return null;
		}

		//組み込みフォントの場合を処理
		File ret = null;
		File file = info.getFile();
		if( file != null ) {
			if( file.isFile() ) {
				ret = file;
			}
		}

		//格納フォントを処理
		if( ret == null ) {
			StoredFontInfo stored = StoredFontIndex.getDefault().getFontInfo(info.getFamily(), info.getSubFamily());
			if( stored != null ) {
				ret = stored.getFile();
			}
		}

		// With no file found, an entry that names no file raises an error, while an entry whose
		// named file is missing and has no stored match returns null.
		if( ret == null ) {
			//組み込みフォントの場合のみ例外
			if( (info != null) && (file == null) ) {
				String name = info.getName();
				String fmt = ExceptionMessages.getFontFileNotSpecifiedString();
				String msg = String.format(fmt, name);
				throw new InvalidXMLDocumentException(msg);
			}
		}
		else if( !ret.isFile() ) {
			// Only a stored font reaches here, because an embedded file was already checked with
			// isFile(); a missing stored file raises FileNotFoundException with its path.
			String fmt = ExceptionMessages.getFileNotFoundString();
			String msg = String.format(fmt, ret.getPath());
			throw new FileNotFoundException(msg);
		}
		return ret;
	}

	///<summary>Android固有の型となるTypeFaceオブジェクトを取得します。</summary>
	public Typeface getTypeFaceByIdNumber( int IdNumber, boolean isLogging, int LogLevel, Context pContext ) throws IOException, InvalidXMLDocumentException {

		//キャッシュ管理TreeMapを初期化
		if( mTypeFace == null ) {
			// The cache lasts until load() or clone() clears it; as a transient field it is also
			// rebuilt after deserialization.
			mTypeFace = new TreeMap<Integer, Typeface>();
		}

		//キャッシュのエントリーを確認
		Typeface ret = mTypeFace.get(IdNumber);
		// A null result is not cached, so a font that cannot be found is looked up again on every
		// call.
		if( ret == null ) {
			//インデックス情報からフォントファイルを取得
			File file = getFontFileByIdNumber(IdNumber);
			if( file != null ) {
				//フォントファイルからエントリー生成
				if (isLogging && LogLevel == 4) {
					// Logs only when logging is enabled and the level is 4, both when a typeface
					// is created and when one comes from the cache.
					SQLiteLog.iSqlite("Typeface.createFromFile", pContext);
				}
				ret = Typeface.createFromFile(file);
				//キャッシュに登録
				mTypeFace.put(IdNumber, ret);
			}
		} else {
			if (isLogging && LogLevel == 4) {
				SQLiteLog.iSqlite("cash return", pContext);
			}
		}
		return ret;
	}

	public String getPrinterNo()
	{
		return mPrinterNo;
	}

	public void setPrinterNo( String PrinterNo )
	{
		mPrinterNo = PrinterNo;
	}


	///<summary>FileDataオブジェクトを生成します。</summary>
	@Override
	protected XMLFormatFileData createFileData() {
		// Supplies the IndexFileData type that every getFileData() cast in this class expects.
		return new IndexFileData();
	}

	/**
	 * Cached by absolute path, so entries pointing at the same file share one Format. The first
	 * call's search fields stay with it; a later call with AutoLoad true loads a cached
	 * Format that the first call left unloaded.
	 */
	private Format getFormat(IndexFormatFileData info, boolean AutoLoad) throws IOException, InvalidXMLDocumentException {
		// A missing or empty path is an error that names the entry by id and name, since there is
		// no file to open.
		String RelativePath = info.getFilePathName();
		if( RelativePath == null ) {
			RelativePath = "";
		}
		if( RelativePath.length() <= 0 ) {
			String key = Format.toString(info.getIdNumber(), info.getName());
			String fmt = ExceptionMessages.getFormatFileNotSpecifiedString();
			String msg = String.format(fmt, key);
			throw new InvalidXMLDocumentException(msg);
		}

		// Relative paths resolve against the index file's directory. Example: index
		// /data/p/INDEX.XML with "fmt/A.XML" gives the key /data/p/fmt/A.XML.
		String BaseDirPath = new File(getPathName()).getParent();
		File AbsoluteFile = new File(BaseDirPath, RelativePath);
		if( mFormats == null ) {
			mFormats = new TreeMap<String, Format>();
		}

		String key = AbsoluteFile.getPath();
		Format format = mFormats.get(key);
		if( format == null ) {
			//インスタンスの生成
			String searchName = info.getSearchName();
			String searchBarcode = info.getSearchBarcode();
			String group = info.getGroup();

			format = new Format(AbsoluteFile, searchName, searchBarcode, group, this);

			//詳細情報取得
			if( AutoLoad ) {
				format.load();
			}
			else {
				// Without loading, the id and name from the index entry are copied in so the
				// format can still be sorted and identified.
				int IdNumber = info.getIdNumber();
				String name = info.getName();
				format.setIdNumber(IdNumber);
				format.setName(name);
			}

			//キャッシュへ保存
			mFormats.put(key, format);
		}
		else if( AutoLoad && !format.isLoaded() ) {
			format.load();
		}
		return format;
	}

	private Table getTable(IndexTableFileData info) throws IOException, InvalidXMLDocumentException {
		// Same path rules and error as getFormat, but a new table is always loaded, with no
		// deferred mode.
		String RelativePath = info.getFilePathName();
		if( RelativePath == null ) {
			RelativePath = "";
		}
		if( RelativePath.length() <= 0 ) {
			String key = Table.toString(info.getIdNumber(), info.getName());
			String fmt = ExceptionMessages.getTableFileNotSpecifiedString();
			String msg = String.format(fmt, key);
			throw new InvalidXMLDocumentException(msg);
		}

		String BaseDirPath = new File(getPathName()).getParent();
		File AbsoluteFile = new File(BaseDirPath, RelativePath);
		if( mTables == null ) {
			mTables = new TreeMap<String, Table>();
		}

		String key = AbsoluteFile.getPath();
		Table table = mTables.get(key);
		if( table == null ) {

			//インスタンスの生成
			table = new Table(AbsoluteFile);

			//詳細情報取得
			table.load();

			//キャッシュへ保存
			mTables.put(key, table);
		}
		return table;
	}

}
