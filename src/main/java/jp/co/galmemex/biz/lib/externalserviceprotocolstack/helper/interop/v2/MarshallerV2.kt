/*
 * Wraps each value as a tagged object {"type": ..., "value": ...} and reads such objects back into
 * Kotlin values. unmarshall picks the decoding from the type text. marshall picks the type from
 * the runtime class of the value and builds the object through the small make*Result helpers. Byte
 * arrays and bitmaps travel as Base64 text, and bitmaps are encoded as PNG. JSON objects and
 * arrays travel as serialized text.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.Marshaller
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject

/**
 * インタロプ オペレーション用 Marshaller
 */
internal class MarshallerV2 : Marshaller {

    override fun unmarshall(jsonValue: JsonElement): Any? {

        // The input must be an object whose "type" is a string and whose "value" is a primitive. A
        // missing "value" key yields null and fails the check, so even the "null" type needs a
        // value entry.
        require(jsonValue is JsonObject)

        val type = jsonValue["type"]

        require(type is JsonPrimitive && type.isString)

        val value = jsonValue["value"]
        require(value is JsonPrimitive)

        return when (type.content) {
            "boolean" -> {
                value.boolean
            }
            "integer" -> {
                // Every "integer" comes back as Long, whatever the width it was sent with.
                value.long
            }
            "number" -> {
                value.double
            }
            "string" -> {
                // contentOrNull gives null when the value is JsonNull, so a string-typed null
                // passes through as null.
                value.contentOrNull
            }
            "null" -> {
                null
            }
            "binary" -> {
                value.contentOrNull?.let {
                    // Base64.DEFAULT decoding also accepts line-wrapped input, not only the
                    // unwrapped text that marshall produces.
                    Base64.decode(it, Base64.DEFAULT)
                }
            }
            "image" -> {
                value.contentOrNull?.let {
                    val binary = Base64.decode(it, Base64.DEFAULT)
                    // decodeByteArray returns null when the bytes are not a decodable image, so an
                    // "image" can unmarshall to null.
                    BitmapFactory.decodeByteArray(binary, 0, binary.size)
                }
            }
            else -> {
                throw IllegalArgumentException("Unknown param type '${type.content}'.")
            }
        }
    }

    private fun makeBooleanResult(type: String, value: Boolean): JsonObject {

        return buildJsonObject {
            put("type", type)
            put("value", value)
        }
    }

    private fun makeNumberResult(type: String, value: Number): JsonObject {

        return buildJsonObject {
            put("type", type)
            put("value", value)
        }
    }

    private fun makeStringResult(type: String, value: String): JsonObject {

        return buildJsonObject {
            put("type", type)
            put("value", value)
        }
    }

    /**
     * Unlike the other helpers, this one stores an arbitrary element as the value. It is used here
     * only with JsonNull for the void and null cases.
     */
    private fun makeElementResult(type: String, element: JsonElement): JsonObject {

        return buildJsonObject {
            put("type", type)
            put("value", element)
        }

    }

    override fun marshall(rawValue: Any?): JsonElement {

        // Char is sent as its code, e.g. 'A' becomes integer 65. Byte, Short and Int are tagged
        // "integer", but Long is tagged "number" together with Float and Double. JSON containers
        // from either library become a "json" string rather than a nested element.
        when (rawValue) {

            // Unit gets its own "void" tag, so it stays distinct from null, unlike in the V1
            // marshaller.
            Unit -> return makeElementResult("void", JsonNull)

            null -> return makeElementResult("null", JsonNull)

            is Boolean -> return makeBooleanResult("boolean", rawValue)

            is Char -> return makeNumberResult("integer", rawValue.code)
            is Byte -> return makeNumberResult("integer", rawValue)
            is Short -> return makeNumberResult("integer", rawValue)
            is Int -> return makeNumberResult("integer", rawValue)
            is Long -> return makeNumberResult("number", rawValue)
            is Float -> return makeNumberResult("number", rawValue)
            is Double -> return makeNumberResult("number", rawValue)

            is String -> return makeStringResult("string", rawValue)

            /*
             * org.json / kotlinx.serialization の Object, Array は、
             * JSON 文字列に戻して "json" 型として渡す。
             */
            is JSONObject -> return makeStringResult("json", rawValue.toString())
            is JSONArray -> return makeStringResult("json", rawValue.toString())
            is JsonObject -> return makeStringResult("json", rawValue.toString())
            is JsonArray -> return makeStringResult("json", rawValue.toString())

            is ByteArray -> {
                // NO_WRAP keeps the Base64 text on a single line with no embedded newlines.
                return makeStringResult("binary", Base64.encodeToString(rawValue, Base64.NO_WRAP))
            }
            is Bitmap -> {
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument 0 is ignored. A false return means the
                // bitmap could not be encoded.
                if (!rawValue.compress(Bitmap.CompressFormat.PNG, 0, stream)) {
                    throw IllegalArgumentException("cannot compress bitmap to png.")
                }
                return makeStringResult("image", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP))
            }
            else -> {
                // Any type not listed above is rejected rather than converted to a string.
                throw IllegalArgumentException("Unknown type '${rawValue.javaClass}'.")
            }
        }
    }
}
