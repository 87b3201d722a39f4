/*
 * Reads a preset table XML through the base class and answers queries on its records: lookups by
 * preset number, prefix searches over user definition values, category filtering, and a check that
 * definition labels line up. Every query casts getFileData() to the PresetFileData made by
 * createFileData. Most queries return null, an empty list, 0 or false when no data exists. Lookups
 * by number scan all records and throw InvalidXMLDocumentException when a number repeats. A
 * record's definition values are positional: each record's value list is indexed in parallel with
 * the file's Definitions list. Records can also be cleared and appended in memory.
 */
package jp.co.telrinia.smapri;

import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * プリセット表管理クラス
 */
public class PresetFile extends XMLFormatFile
{
	private static final long serialVersionUID = 4920926068443589734L;
	/**
	 * Set to null by load(). When it is non-null, clone() gives the copy a fresh empty
	 * PresetFileData instead of sharing this one.
	 */
	private PresetFileData mPresets = null;
	/**
	 * Cache for getAllPresetCategoryList. It is filled on the first call and load() resets it.
	 */
	private ArrayList<PresetCategory> mPresetCategories = null;

	public PresetFile(String fileName)
	{
		super(fileName);
	}

	public PresetFile(File file)
	{
		super(file);
	}

	public /* override */ Object clone() throws CloneNotSupportedException
	{
		PresetFile object = ((PresetFile)super.clone());

		if(mPresets == null) {
			object.mPresets = null;
		} else {
			object.mPresets = new PresetFileData();
		}

		return object;
	}

/**
 * XML文書を読み込み、XMLデータをメモリに読み込みます。
 * @throws IOException
 * @throws InvalidXMLDocumentException
 */
	public /* override */ void load() throws IOException, InvalidXMLDocumentException
	{
		// Both caches are dropped before the base class reads the file again, so
		// getAllPresetCategoryList rebuilds its list from the new records on its next call.
		mPresets = null;
		mPresetCategories = null;
		super.load();
	}

	/**
	 * プリセットの入力項目の一覧を取得します。<br/>
	 * @return  ArrayList<Preset>
	 */
	public ArrayList<Preset> getPresets()
	{
		// Returns null, not an empty list, when no file data exists; otherwise it builds one new
		// Preset per record, in file order.
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		
		ArrayList<Preset> retval = new ArrayList<Preset>();
		for(PresetData presetData : presetFileData.getPresetData()) {
			retval.add(new Preset(presetData));
		}
		return retval;
	}
	/**
	 * プリセットのプリセット番号の一覧を取得します。<br/>
	 * @return  ArrayList<Integer>
	 */
	public ArrayList<Integer> getPresetNumbers()
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		ArrayList<Integer> retval = new ArrayList<Integer>();
		for(PresetData presetData : presetFileData.getPresetData()) {
			retval.add(presetData.getPresetNumber());
		}
		// Sorted ascending with duplicates kept, so records numbered 3, 1, 3 give [1, 3, 3].
		Collections.sort(retval);
		return retval;
	}

	/**
	 * プリセットの入力項目の値を取得します。<br/>
	 * @param presetNumber	プリセット番号
	 * @return 項目値
	 * @throws IOException
	 * @throws InvalidXMLDocumentException 項目値を取得する際にエラーが発生しました。
	 */
	public String getPresetNameByIdNumberForPreset(int presetNumber) 
		throws IOException, InvalidXMLDocumentException
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		String retval = null;
		// Two records with the same number cause an error, but only when the first match had a
		// non-null name.
		for(PresetData presetData : presetFileData.getPresetData()) {
			if(presetData.getPresetNumber() == presetNumber) {
				if(retval != null) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicatePresetNumberString());
				}
				// When no record has this number, the result stays null, the same as when file
				// data is missing.
				retval = presetData.getPresetName();
			}
		}
		return retval;
	}
	/**
	 * プリセットの入力項目の値を取得します。<br/>
	 * @param presetNumber	プリセット番号
	 * @return 項目値
	 * @throws IOException
	 * @throws InvalidXMLDocumentException 項目値を取得する際にエラーが発生しました。
	 */
	public String getSearchNameByIdNumberForPreset(int presetNumber) 
		throws IOException, InvalidXMLDocumentException
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		String retval = null;
		// Same scan as the preset-name lookup: the last matching record's search name is kept, and
		// a second match throws only when the first match's search name was non-null.
		for(PresetData presetData : presetFileData.getPresetData()) {
			if(presetData.getPresetNumber() == presetNumber) {
				if(retval != null) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicatePresetNumberString());
				}
				retval = presetData.getSearchPresetName();
			}
		}
		return retval;
	}
	
	public List<Integer> getLayoutByIdNumberForPreset(int presetNumber) 
		throws IOException, InvalidXMLDocumentException
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		List<Integer> retval = null;
		// A repeated preset number raises the duplicate error only when the first match returned a
		// non-null list.
		for(PresetData presetData : presetFileData.getPresetData()) {
			if(presetData.getPresetNumber() == presetNumber) {
				if(retval != null) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicatePresetNumberString());
				}
				retval = presetData.getPresetLayoutNumber();
			}
		}
		return retval;
	}

	public int getDefaultLayoutNumber(int presetNumber) 
		throws IOException, InvalidXMLDocumentException
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return 0;
		}
		// 0 is returned for no data, for no matching record, or for a record whose default layout
		// is 0. A second matching record throws only when the first one gave a nonzero value.
		int retval = 0;
		for(PresetData presetData : presetFileData.getPresetData()) {
			if(presetData.getPresetNumber() == presetNumber) {
				if(retval != 0) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicatePresetNumberString());
				}
				retval = presetData.getPresetDefaultLayoutNumber();
			}
		}
		return retval;
	}

	public boolean getIsAllSelectLayouts(int presetNumber) 
		throws InvalidXMLDocumentException
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return false;
		}
		// false is returned for no data, for no match, and for a matching record set to false. A
		// duplicate number raises the error only after a match that returned true.
		boolean retval = false;
		for(PresetData presetData : presetFileData.getPresetData()) {
			if(presetData.getPresetNumber() == presetNumber) {
				if(retval != false) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicatePresetNumberString());
				}
				retval = presetData.getPresetIsMultiLayoutAllSelect();
			}
		}
		return retval;
	}

	/**
	 * Finds the position of the definition named userDefinitionName in the file's Definitions list
	 * and returns the record's value at that same position. Each record's value list must
	 * therefore follow the order of the definitions and hold at least index + 1 entries. A null
	 * name never equals a definition name, so it yields null. Two definitions with the same name
	 * throw the duplicate search-barcode error.
	 */
	private String getDefinitionValueByIdNumberAndUserDefinitionNameForPreset(
			PresetData presetData,
			String userDefinitionName) 
				throws IOException, InvalidXMLDocumentException
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		int index = -1;
		for(int i = 0; i < presetFileData.getPresetUserDifferenceData().size(); i++ ) {
			if(presetFileData.getPresetUserDifferenceData().get(i).getUserDifferenceName().equals(userDefinitionName) == true) {
				if(index != -1) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicateSearchBarcodeString());
				}
				index = i;
			}
		}
		if(index != -1) {
			return presetData.getPresetUserDifferenceDatas().get(index);
		}
		return null;
	}
	/**
	 * Same positional lookup, but the definition is chosen by its BARCODESEARCHKEY grant attribute
	 * instead of by name. At most one definition may carry that attribute; a second one throws the
	 * duplicate search-barcode error.
	 */
	private String getDefinitionBarcodeValueBySettingGrantAttributeForPreset(PresetData presetData) 
			throws InvalidXMLDocumentException 
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		int index = -1;
		for(int i = 0; i < presetFileData.getPresetUserDifferenceData().size(); i++ ) {
			if( presetFileData.getPresetUserDifferenceData().get(i).getPresetDefinitionGrantAttributeType() == PresetDefinitionGrantAttributeType.BARCODESEARCHKEY  ) {
				if(index != -1) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicateSearchBarcodeString());
				}
				index = i;
			}
		}
		if(index != -1) {
			return presetData.getPresetUserDifferenceDatas().get(index);
		}
		return null;
	}

	/**
	 * userDefinitionNumber is 1-based: 2 reads index 1 of the matching record's value list. A
	 * number of 0, a negative number or one above that list's size makes the record not match, so
	 * the result is null.
	 */
	public String getDefinitionValueByIdNumberAndUserDefinitionNumberForPreset(int presetNumber, int userDefinitionNumber) 
			throws IOException, InvalidXMLDocumentException
	{
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return null;
		}
		String retval = null;
		for(PresetData presetData : presetFileData.getPresetData()) {
			if(presetData.getPresetNumber() == presetNumber && (userDefinitionNumber > 0 && userDefinitionNumber <= presetData.getPresetUserDifferenceDatas().size())) {
				if(retval != null) {
					throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicatePresetNumberString());
				}
				retval = presetData.getPresetUserDifferenceDatas().get(userDefinitionNumber - 1);
			}
		}
		return retval;
	}
	/**
	 * userDefinitionNameList maps each preset number to the definition name whose value is
	 * searched for that record. A record with no entry gets a null name, yields no value and is
	 * skipped. Results keep file order and are not sorted.
	 */
	public ArrayList<Integer> findPresetNumberBySearchBarcodeStartsWithForPreset(String searchBarcode, SparseArray<String> userDefinitionNameList) 
		throws IOException, InvalidXMLDocumentException
	{
		// A null barcode becomes the empty prefix, which every non-empty value starts with, so
		// every record that has a value is returned.
		if(searchBarcode == null) {
			searchBarcode = "";
		}
		ArrayList<Integer> idNumberList = new ArrayList<Integer>();
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(userDefinitionNameList == null || presetFileData == null) {
			return idNumberList;
		}
		for(PresetData presetData : presetFileData.getPresetData()) {
			String barcodeValue = getDefinitionValueByIdNumberAndUserDefinitionNameForPreset(presetData, userDefinitionNameList.get(presetData.getPresetNumber()));
			if(barcodeValue == null) {
				barcodeValue = "";
			}
			// Empty values never match, even for an empty search: with search "49", the value
			// "4901" matches and "" does not.
			if(barcodeValue.length() > 0 && barcodeValue.startsWith(searchBarcode)) {
				idNumberList.add(presetData.getPresetNumber());
			}
		}
		return idNumberList;
	}

	/**
	 * 検索キー属性のユーザー定義値が検索バーコードで始まるプリセットの番号を取得します。<br/>
	 * @param searchBarcode	検索バーコード
	 * @return プリセット番号のリスト
	 * @throws IOException
	 * @throws InvalidXMLDocumentException 項目値を取得する際にエラーが発生しました。
	 */
	public ArrayList<Integer> findPresetNumberBySearchBarcodeStartsWithForPresetAttribute(String searchBarcode) 
		throws IOException, InvalidXMLDocumentException
	{
		if(searchBarcode == null) {
			searchBarcode = "";
		}
		ArrayList<Integer> idNumberList = new ArrayList<Integer>();
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if(presetFileData == null) {
			return idNumberList;
		}
		for(PresetData presetData : presetFileData.getPresetData()) {
			// The key is the value under the one definition flagged BARCODESEARCHKEY. If no
			// definition has that flag, every value is null and the list stays empty.
			String barcodeValue = getDefinitionBarcodeValueBySettingGrantAttributeForPreset(presetData);
			if(barcodeValue == null) {
				barcodeValue = "";
			}
			if(barcodeValue.length() > 0 && barcodeValue.startsWith(searchBarcode)) {
				idNumberList.add(presetData.getPresetNumber());
			}
		}
		return idNumberList;
	}
	
	/**
	 *  
	 * 事前準備 カテゴリマスタ   大/中/小で取得可能なマスタリストを作成
	 *
	 * @param settingCategoryType 設定カテゴリ
	 * @return
	 */
	public ArrayList<PresetCategory> getAllPresetCategoryList(int settingCategoryType) {

		if(mPresetCategories != null) {	// 一度設定したカテゴリは再生成しない
			return mPresetCategories;
		}

		// The list is cached for whichever settingCategoryType the first call used; later calls
		// with another type get that same list until load() clears it. With no file data, an empty
		// list is cached. Callers receive the cache itself, so any change they make to it
		// persists.
		mPresetCategories = new ArrayList<PresetCategory>();
		PresetFileData presetFileData = (PresetFileData)getFileData();
		if (presetFileData != null) {
			for (PresetData presetData : presetFileData.getPresetData()) {
				if (presetData.isCategorySetting(settingCategoryType)) {
					mPresetCategories.add(new PresetCategory(presetData));
				}
			}
		}
		return mPresetCategories;
	}


	/**
	 * 大中小のカテゴリーセットからプリセットに設定されているカテゴリーを返す
	 *
	 * @param categoryNameList	設定予定のカテゴリ
	 * @return　カテゴリが設定されたプリセットデータ
	 */
	public ArrayList<PresetCategory> getPresetCategoryList(ArrayList<PresetCategory> presetCategories,String[] categoryNameList) {
		ArrayList<PresetCategory> returnPresetCategories = new ArrayList<PresetCategory>();
		// The array length picks the level: 1 matches the large category only, 2 large and middle,
		// 3 all three. Any other length returns an empty list, and a null array throws
		// NullPointerException.
		switch (categoryNameList.length) {
		case 1:
			//大カテゴリーのみ
			for (PresetCategory presetCategory : presetCategories) {
				if (presetCategory.isLargeCategoryMatch(categoryNameList[0]) == true) {
					returnPresetCategories.add(presetCategory);
				}
			}
			break;
		case 2:
			//大中カテゴリー
			for (PresetCategory presetCategory : presetCategories) {
				if (presetCategory.isMiddleCategoryMatch(
						categoryNameList[0],categoryNameList[1]) == true) {
					returnPresetCategories.add(presetCategory);
				}
			}
			break;
		case 3:
			//大中小カテゴリー
			for (PresetCategory presetCategory : presetCategories) {
				if (presetCategory.isSmallCategoryMatch(
						categoryNameList[0],categoryNameList[1],categoryNameList[2]) == true) {
					returnPresetCategories.add(presetCategory);
				}
			}
			break;
		}
		return returnPresetCategories;
	}

	/**
	 * 設定済みのユーザー定義のリストとプリセットファイルに設定されているユーザー定義が合っているかを判定する
	 * @param baseUserDefinitionCount プリセット記載以外のユーザー定義が始まるプリセットファイル内の番号
	 * @param addUserDefinitionLabelNameList 入力したユーザー定義リスト　プリセットファイル記載を含む、assets中のものを入れる
	 * @return　引数が合致していないときはfalse
	 */
	public boolean isMutchPresetDefinitions(int baseUserDefinitionCount,
			List<String> addUserDefinitionLabelNameList) {
		// File data must be loaded before this call, because the result of getFileData() is used
		// directly.
		List<PresetUserDifferenceData> userDefinitions = ((PresetFileData)getFileData()).getPresetUserDifferenceData();

		//リストが合致しているかチェック
		if(addUserDefinitionLabelNameList == null || userDefinitions == null) {
			return false;
		}
		int additionalDefinition = userDefinitions.size();
		// Example: base 3 with 2 definitions in the file needs an input list of exactly 3 + 4 + 2
		// = 9 labels.
		int definitionCount = baseUserDefinitionCount + 4; //ファイル位置に変換
		if (definitionCount + additionalDefinition != addUserDefinitionLabelNameList.size()) {
			return false;
		}
		// With no definitions in the file, only the size test applies.
		if (userDefinitions.size() == 0)
			return true;
		//並び順も合致しているかチェック
		int index = 0;
		// index becomes the first position whose label equals the first definition's name. If no
		// label matches, index ends at the list size and the loop below returns false.
		for (String definitionName : addUserDefinitionLabelNameList) {
			if (definitionName.equals(userDefinitions.get(0)
					.getUserDifferenceName()) == true) {
				break;
			}
			index++;
		}

		// From that position, each following label must equal the next definition in file order;
		// labels before that position are not compared.
		for (PresetUserDifferenceData userDifferenceData : userDefinitions) {
			if (index < addUserDefinitionLabelNameList.size()
					&& addUserDefinitionLabelNameList.get(index).equals(userDifferenceData.getUserDifferenceName())) {
			index++;
			}else {
				return false;

			}

		}
		return true;
	}

	//XMLファイルから読み込んだプリセットレコードをすべてクリア
	public void setPresetFileDataClear()
	{
		// Removes every record but keeps the Definitions list and the category cache. File data
		// must already exist.
		PresetFileData presetFileData = (PresetFileData)getFileData();
		presetFileData.getPresetData().clear();
	}

	/**
	 * プリセットXMLファイルを編集
	 * 
	 * @param presetNumber	プリセット番号 プリセットの一意
	 * @param presetName	プリセット名称     プリセットの名前
	 * @param searchPresetName	サーチプリセット名称    プリセット選択時表示名称
	 * @param largeName	大分類     選択時のカテゴリ名称
	 * @param middleName	中分類  選択時のカテゴリ名称
	 * @param smallName	小分類    選択時のカテゴリ名称
	 * @param layoutNumber	関連付けレイアウト番号     保存時の選択レイアウト番号
	 * @param userDifferenceDatas ユーザー定義情報
	 */
	public void setPresetData(String presetNumber, String presetName,
			String searchPresetName, String largeName, String middleName,
			String smallName, String layoutNumber,
			List<String> userDifferenceDatas) {
		// Appends a new record after any loaded ones. No duplicate-number check is made here, so a
		// repeated number can later make the lookups by number throw.
		PresetFileData presetFileData = (PresetFileData)getFileData();
		PresetData presetData = new PresetData();
		presetData.setPresetNumber(presetNumber);
		presetData.setPresetName(presetName);
		presetData.setSearchPresetName(searchPresetName);
		presetData.setPresetCategoryLargeName(largeName);
		presetData.setPresetCategoryMiddleName(middleName);
		presetData.setPresetCategorySmallName(smallName);
		presetData.setPresetLayoutNumber(layoutNumber);
		presetData.setPresetUserDifferenceDatas(userDifferenceDatas); 
		presetFileData.getPresetData().add(presetData);
	}

	/**
	 * The type made here is what every query casts getFileData() to.
	 */
	protected /*override*/ XMLFormatFileData createFileData()
	{
		return new PresetFileData();
	}

}
