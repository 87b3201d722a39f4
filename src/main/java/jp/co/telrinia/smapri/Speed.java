/*
 * One selectable print speed from the format file. It exposes the setting text written into
 * commands and the numeric speed as a BigDecimal, and both are read directly from
 * FormatSpeedFileData. SpeedSettings builds these objects and accepts a value only if it equals
 * the setting text of one of them, equals the default, or is empty.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;

/**
 * このクラスは、印字速度項目に対応するクラスです。
 */
public class Speed extends FormatItem {
	private static final long serialVersionUID = 430568278642926097L;

	/**
	 * フォーマットXMLファイル上の印字速度項目を構築します。
	 */
	Speed(FormatSpeedFileData fileData, 
			FormatItemFinder formatFinder, 
			ProjectItemFinder projectFinder)
	{
		super(fileData, formatFinder, projectFinder);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * 設定値を取得します。
	 * @return 設定値
	 */
	public String getSettingValue() {
		FormatSpeedFileData fileData = (FormatSpeedFileData)getFileData();
		return fileData.getSettingValue();
	}
	
	/**
	 * 印字速度を取得します。
	 * @return 印字速度
	 */
	public BigDecimal getValue() {
		FormatSpeedFileData fileData = (FormatSpeedFileData)getFileData();
		return fileData.getValue();
	}
}
