package jp.co.galmemex.bizsd.codescanner

import android.graphics.RectF

/**
 * スキャンの読み取りの結果
 *
 * @property [frame] 検出したコードのイメージ上の位置とサイズ
 * @property [format] 検出したコードのタイプ [BIZCodeScannerParams] 参照
 * @property [value] 検出したコードのテキスト
 * @property [detectedTimeMills] 検出した時刻（ミリ秒）
 * @property [rawData] 検出したコードを raw データで返します。
 * @property [isGs1] GS1コードかどうか
 * @property [isStackedGs1DataBar] スタックドバーコードかどうか
 * @property [isComposite] コンポジットバーコードかどうか
 * @property [gs1DataList] GS1応用識別子の解析結果
 *
 */
class BIZCodeScannerResult(
    val frame: RectF,
    val format: Int,
    val value: String,
    val detectedTimeMills: Long,
    val rawData: ByteArray? = null,
    val isGs1: Boolean = false,
    val isStackedGs1DataBar: Boolean = false,
    val isComposite: Boolean = false,
    val gs1DataList: List<GS1Data> = emptyList()
) {
    /**
     * GS1応用識別子の解析結果クラス
     */
    class GS1Data {
        /**
         * Key and label start as empty strings, never null, until assigned.
         */
        var key: String = ""
        var label: String = ""
        /**
         * Typed Any? and null until assigned, so readers must check for null and cast to the type
         * they expect.
         */
        var value: Any? = null
    }
}
