/*
 * A field entry whose name and value come from FormatPresetNumberFieldEntryFileData.
 * setPresetValue stores a preset value as that data's preset default.
 */
package jp.co.telrinia.smapri;

/**
 * プリセット番号フィールド管理クラス
 */
public class PresetNumberFieldEntry extends FieldEntry
{
	private static final long serialVersionUID = -8260591109186694794L;
	/*package*/ PresetNumberFieldEntry(
			FormatPresetNumberFieldEntryFileData data, 
			FormatItemFinder formatItemFinder,
			ProjectItemFinder projectItemFinder)
	{
		super(data, formatItemFinder, projectItemFinder);
	}

	public /* override */ Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * 項目名を表す文字列を取得します。<br/>
	 * XMLから取得した項目名そのものを取得します。<br/>
	 */
	public /*override*/ String getFieldName()
	{
	    return((FormatPresetNumberFieldEntryFileData)getFileData()).getInputName();
	}
	public /*override*/ String getValue()
	{
		return ((FormatPresetNumberFieldEntryFileData)getFileData()).getPresetNumber();
	}
	public /*override*/ void setPresetValue(String presetValue)
	{
		((FormatPresetNumberFieldEntryFileData)getFileData()).setDefaultValueForPreset(presetValue);
	}
	
	/**
	 * Always true, which marks this entry as an item filled from preset data.
	 */
	public /*override*/ boolean isSetPresetDataItem() { 
		return true; 
	}
}
