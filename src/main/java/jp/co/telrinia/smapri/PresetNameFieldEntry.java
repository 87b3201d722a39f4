/*
 * A field entry whose name and value come from FormatPresetNameFieldEntryFileData. setPresetValue
 * stores a preset value as that data's preset default.
 */
package jp.co.telrinia.smapri;

/**
 * プリセット名称フィールド管理クラス
 */
public class PresetNameFieldEntry extends FieldEntry
{
	private static final long serialVersionUID = 7955029369490909314L;
	/*package*/ PresetNameFieldEntry(
			FormatPresetNameFieldEntryFileData data, 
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
	    return((FormatPresetNameFieldEntryFileData)getFileData()).getInputName();
	}
	public /*override*/ String getValue()
	{
		return ((FormatPresetNameFieldEntryFileData)getFileData()).getPresetName();
	}
	public /*override*/ void setPresetValue(String presetValue)
	{
		((FormatPresetNameFieldEntryFileData)getFileData()).setDefaultValueForPreset(presetValue);
	}
	
	/**
	 * Always true, which marks this entry as an item filled from preset data.
	 */
	public /*override*/ boolean isSetPresetDataItem() { 
		return true; 
	}

}
