/*
 * Four horizontal alignment choices, with a converter from the text used in format file data.
 */
package jp.co.telrinia.smapri;

/**
 * 水平整列種別列挙型
 */
public enum HorizontalAlignmentType {
	/**
	 * 左揃え
	 */
	ALIGN_LEFT,
	/**
	 * 中央寄せ
	 */
	ALIGN_CENTER,
	/**
	 * 右揃え
	 */
	ALIGN_RIGHT,
	/**
	 * 均等配置
	 */
	ALIGN_EVEN;
	
	/**
	 * ファイルデータの表記に基づき水平整列種別列挙型に変換する。
	 * @param fileDataString ファイルデータの表記
	 * @return 水平整列種別列挙型
	 */
	static HorizontalAlignmentType valueOfFileData(String fileDataString) {
		// Matching ignores case and accepts either the name or its digit, so "ALIGNRIGHT" and "2"
		// both give ALIGN_RIGHT. Any other text, such as "5", gives ALIGN_LEFT, and a null
		// argument throws NullPointerException.
		if ((fileDataString.equalsIgnoreCase("alignLeft"))
				|| (fileDataString.equalsIgnoreCase("0"))) {
			//ALIGN_LEFT
			return HorizontalAlignmentType.ALIGN_LEFT;
		} else if ((fileDataString.equalsIgnoreCase("alignCenter"))
				|| (fileDataString.equalsIgnoreCase("1"))) {
			//ALIGN_CENTER
			return HorizontalAlignmentType.ALIGN_CENTER;
		} else if ((fileDataString.equalsIgnoreCase("alignRight"))
				|| (fileDataString.equalsIgnoreCase("2"))) {
			//ALIGN_RIGHT
			return HorizontalAlignmentType.ALIGN_RIGHT;
		} else if ((fileDataString.equalsIgnoreCase("alignEven"))
				|| (fileDataString.equalsIgnoreCase("3"))) {
			//ALIGN_EVEN
			return HorizontalAlignmentType.ALIGN_EVEN;
		}
		//該当なしは左揃え
		return ALIGN_LEFT;
	}
}
