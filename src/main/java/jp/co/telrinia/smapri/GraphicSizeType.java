package jp.co.telrinia.smapri;

/**
 * グラフィックのサイズ種類
 */
public enum GraphicSizeType {
	/** 固定サイズ - fixedSizeGraphic */
	FIXED,
	/** 可変サイズ - variableSizeGraphic */
	VARIABLE;
}
