package jp.co.telrinia.smapri;

/**
 * Texts that the library shows as default names.
 */
final class Strings {

	private Strings() {
	}

	/**
	 * 印刷部数フィールドの既定の表示名を取得します。
	 */
	static String getQuantityNameString() {
		return "Quantity";
	}
}
