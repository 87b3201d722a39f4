package jp.co.telrinia.smapri;

/**
 * 文字データクラスです。
 * 
 * 
 */
class TextData extends PrintItem {

	/** シリアルUID */
	private static final long serialVersionUID = -22399019599656598L;

	/**
	 * コンストラクタ
	 * 
	 * @param fileData ファイルデータ
	 * @param formatFinderObj 書式アイテム検索インターフェース
	 * @param projectFinderObj プロジェクトアイテム検索インターフェース
	 */
	TextData(final FormatTextDataFileData fileData,
			final FormatItemFinder formatFinderObj,
			final ProjectItemFinder projectFinderObj) {
		super(fileData, formatFinderObj, projectFinderObj);
	}

	/**
	 * 文字の種類を返します。
	 * 
	 * @return 文字データの種類
	 */
	public CommandType getType() {
		// The constructor accepts only FormatTextDataFileData, and this cast relies on that.
		FormatTextDataFileData fileData
			= (FormatTextDataFileData) getFileData();
		String str = fileData.getType();
		// The raw type string from the file is mapped to a CommandType here.
		return CommandType.valueOfFileData(str);
	}

	/**
	 * 文字を返します。
	 * 
	 * @return 文字
	 */
	public String getTextData() {
		FormatTextDataFileData fileData
			= (FormatTextDataFileData) getFileData();
		String str = fileData.getTextData();
		return str;
	}

}
