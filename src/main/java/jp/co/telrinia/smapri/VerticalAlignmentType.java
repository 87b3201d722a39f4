/*
 * Vertical alignment values, with a parser for their file-data spellings.
 */
package jp.co.telrinia.smapri;

/**
 * 縦位置種別です。
 * 
 * 
 */
public enum VerticalAlignmentType {
	/** 上寄せ */
	ALIGN_TOP,
	/** 中央寄せ */
	ALIGN_CENTER,
	/** 下寄せ */
	ALIGN_BOTTOM;

	/**
	 * XMLデータ上で内部使用している文字列から値を取得します。
	 * 
	 * @param name XMLデータ上で内部使用している文字列
	 * @return 値
	 */
	static VerticalAlignmentType valueOfFileData(final String name) {
		VerticalAlignmentType value;
		// Matching ignores case and accepts either the name or a digit from 0 to 2; any other text
		// falls back to ALIGN_TOP.
		if (name.equalsIgnoreCase("alignTop") ||
				name.equalsIgnoreCase("0")) {
			value = ALIGN_TOP;
		} else if (name.equalsIgnoreCase("alignCenter") ||
				name.equalsIgnoreCase("1")) {
			value = ALIGN_CENTER;
		} else if (name.equalsIgnoreCase("alignBottom") ||
				name.equalsIgnoreCase("2")) {
			value = ALIGN_BOTTOM;
		} else {
			value = ALIGN_TOP;
		}
		return value;
	}

}
