/*
 * Enumerates the data filling types and maps their file text to a constant.
 */
package jp.co.telrinia.smapri;

/**
 * データ補完種類の列挙
 */
enum FillingType {
	/** なし - notFill */
	NOT_FILL,
	/** 左詰め,スペース補完 - alignLeftWithSpace */
	ALIGN_LEFT_WITH_SPACE,
	/** 右詰め,スペース補完 - alignRightWithSpace */
	ALIGN_RIGHT_WITH_SPACE,
	/** 右詰め,ゼロ補完 - alignRightWithZero */
    ALIGN_RIGHT_WITH_ZERO;

    /**
     * データ補完種類のファイルデータからデータ補完種類の列挙を取得します。
     * 
     * @param value
     *            データ補完種類のファイルデータ
     * @return データ補完種類の列挙。不定値の場合，NOT_FILL
     */
    static FillingType valueOfFileData(String value) {
        // Matching ignores case and accepts either the name or its digit 0 to 3, e.g.
        // "ALIGNRIGHTWITHZERO" or "3" gives ALIGN_RIGHT_WITH_ZERO; any other text, such as "4",
        // falls back to NOT_FILL.
        if (value.equalsIgnoreCase("notFill") || value.equalsIgnoreCase("0")) {
            return FillingType.NOT_FILL;
        }
        if (value.equalsIgnoreCase("alignLeftWithSpace") || value.equalsIgnoreCase("1")) {
            return FillingType.ALIGN_LEFT_WITH_SPACE;
        }
        if (value.equalsIgnoreCase("alignRightWithSpace") || value.equalsIgnoreCase("2")) {
            return FillingType.ALIGN_RIGHT_WITH_SPACE;
        }
        if (value.equalsIgnoreCase("alignRightWithZero") || value.equalsIgnoreCase("3")) {
            return FillingType.ALIGN_RIGHT_WITH_ZERO;
        }
        return FillingType.NOT_FILL;
    }
}
