/*
 * Converts interop operation values to and from JSON; formatInvokeResult by default renders a
 * marshalled result as its JSON text.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import kotlinx.serialization.json.JsonElement

/**
 * インタロプ オペレーションの値と JSON との変換
 */
internal interface Marshaller {

    fun unmarshall(jsonValue: JsonElement): Any?

    fun marshall(rawValue: Any?): JsonElement

    /**
     * 呼び出し結果の JSON テキスト
     */
    fun formatInvokeResult(invokeResult: JsonElement): String = invokeResult.toString()
}
