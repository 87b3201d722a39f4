/*
 * Converts between JSON primitives and plain Kotlin values for interop calls, and turns an invoke
 * result into text. unmarshall accepts only primitives and tries string, null, boolean, Int and
 * then Double, in that order. marshall goes the other way for null, Unit, booleans, numbers,
 * strings and org.json arrays. formatInvokeResult renders a result element as a string according
 * to its JSON kind.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.Marshaller
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * インタロプ オペレーション用 Marshaller
 */
internal class MarshallerV1 : Marshaller {

    override fun unmarshall(jsonValue: JsonElement): Any? {

        // Objects and arrays fail here with IllegalArgumentException, so callers may pass only
        // scalar values.
        require(jsonValue is JsonPrimitive)
        if (jsonValue.isString) {
            // 文字列
            return jsonValue.content
        }
        // JsonNull is itself a JsonPrimitive whose isString is false, so it reaches this check
        // only after quoted strings have been handled.
        if (jsonValue is JsonNull) {
            // null
            return null
        }

        // 以降 bool/number

        val booleanOrNull = jsonValue.booleanOrNull
        if (booleanOrNull != null) {
            // bool
            return booleanOrNull
        }

        // intOrNull is null when the number has a fraction or does not fit in Int, so 1.5 and
        // 3000000000 both fall through to the Double branch.
        val intOrNull = jsonValue.intOrNull
        if (intOrNull != null) {
            // Int
            return intOrNull
        }

        return jsonValue.double
    }

    override fun marshall(rawValue: Any?): JsonElement {

        when (rawValue) {
            // Unit and null both become JsonNull, so a void result and a null result look the same
            // on the wire.
            null, Unit -> return JsonNull
            is Boolean -> return JsonPrimitive(rawValue)
            is Number -> return JsonPrimitive(rawValue)
            is String -> return JsonPrimitive(rawValue)
            is JSONArray -> {
                // kotlinx.serialization では org.json のパースができないので、kotlinx.serialization 対応の parser でパースし、
                // 得られた結果のキャストで済ませる。
                val jsonArray = Json.parseToJsonElement(rawValue.toString())
                return jsonArray as JsonArray
            }
        }

        // rawValue is non-null here, so javaClass is safe; org.json JSONObject and any other type
        // end up here.
        throw IllegalArgumentException("unhandled type '${rawValue.javaClass}'")
    }

    override fun formatInvokeResult(invokeResult: JsonElement): String {

        when {
            invokeResult is JsonObject -> {
                return ""
            }
            invokeResult is JsonArray -> {
                // JsonArray == Json テキスト
                return invokeResult.toString()
            }
            invokeResult is JsonPrimitive && invokeResult.isString -> {
                // quote wraps the text in double quotes and escapes it, e.g. a"b becomes "a\"b",
                // so the result stays valid JSON text.
                return JSONObject.quote(invokeResult.content)
            }
            invokeResult is JsonPrimitive -> {
                // primitive
                return invokeResult.content
            }
        }

        throw IllegalStateException()
    }
}
