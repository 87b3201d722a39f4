/*
 * Checks both interop marshallers by marshalling values to kotlinx JSON elements and unmarshalling
 * them back, along with each one's error and formatting cases. It also round-trips HelloResult
 * through a Parcel. V1 passes plain JSON values, while V2 wraps each value in an object holding a
 * type tag and a value. The class runs in Robolectric's native graphics mode, so the bitmap here
 * is backed by real pixels.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.MarshallerV1
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2.MarshallerV2
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The interop marshallers' type rules and round trips, and HelloResult through a Parcel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarshallerTest {
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun v1KeepsStringsApartAndNarrowsWholeNumbersToInt() {
        val m = MarshallerV1()
        // Strings that look like a boolean or a number must come back as strings, distinct from
        // true and 1.
        for (value in listOf("true", "1", true, 5, 1.5, null)) assertEquals(value, m.unmarshall(m.marshall(value)))
        // A whole number that fits in Int comes back as Int; 3000000000 exceeds Int's range and
        // comes back as a Double instead.
        assertEquals(Int::class.javaObjectType, m.unmarshall(json("5"))!!.javaClass)
        assertEquals(3.0E9, m.unmarshall(json("3000000000")))
        assertEquals(JsonNull, m.marshall(Unit))
        assertEquals(json("""[1,"a"]"""), m.marshall(JSONArray("""[1,"a"]""")))
        // V1 rejects JSON arrays on the way in and objects of unknown type on the way out, both
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { m.unmarshall(json("[1]")) }
        assertThrows(IllegalArgumentException::class.java) { m.marshall(Any()) }

        // Strings are formatted as quoted JSON with escapes, arrays as compact JSON, objects as an
        // empty string and numbers as bare text.
        assertEquals("\"a\\\"b\"", m.formatInvokeResult(JsonPrimitive("a\"b")))
        assertEquals("[1,2]", m.formatInvokeResult(json("[1,2]")))
        assertEquals("", m.formatInvokeResult(json("""{"a":1}""")))
        assertEquals("5", m.formatInvokeResult(JsonPrimitive(5)))
    }

    @Test
    fun v2TagsEachTypeAndReadsItBack() {
        val m = MarshallerV2()
        // Reads the type tag from the object that V2 produces for a value.
        fun tag(value: Any?) = ((m.marshall(value) as JsonObject)["type"] as JsonPrimitive).content
        // A Char is tagged integer but a Long is tagged number; Unit is void, an org.json object
        // is json and a byte array is binary.
        assertEquals(listOf("boolean", "integer", "integer", "number", "number", "string", "null", "void", "json", "binary"),
            listOf(true, 5, 'A', 5L, 1.5, "s", null, Unit, JSONObject(), byteArrayOf(1)).map(::tag))

        assertEquals(true, m.unmarshall(m.marshall(true)))
        // Following their tags, an Int comes back as a Long and a Long comes back as a Double.
        assertEquals(5L, m.unmarshall(m.marshall(5)))
        assertEquals(5.0, m.unmarshall(m.marshall(5L)))
        assertEquals("s", m.unmarshall(m.marshall("s")))
        assertEquals(null, m.unmarshall(m.marshall(null)))
        // Negative bytes must survive the binary encoding.
        assertArrayEquals(byteArrayOf(0, -1, 2), m.unmarshall(m.marshall(byteArrayOf(0, -1, 2))) as ByteArray)
        // The json value is carried as a string of encoded JSON, not as a nested object.
        assertEquals("""{"type":"json","value":"{\"a\":1}"}""", m.formatInvokeResult(m.marshall(JSONObject("""{"a":1}"""))))

        val image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED); setPixel(1, 1, Color.BLUE) }
        val back = m.unmarshall(m.marshall(image)) as Bitmap
        assertEquals(listOf(3, 2, Color.RED, Color.BLUE), listOf(back.width, back.height, back.getPixel(0, 0), back.getPixel(1, 1)))

        // Each of these must throw: an untagged number, a fractional integer, a void with any
        // value field (even null), and a string with no value field. Each input doubles as its
        // assertion message.
        for (bad in listOf("5", """{"type":"integer","value":1.5}""", """{"type":"void","value":null}""", """{"type":"string"}"""))
            assertThrows(bad, IllegalArgumentException::class.java) { m.unmarshall(json(bad)) }
        assertThrows(IllegalArgumentException::class.java) { m.marshall(Any()) }
    }

    @Test
    fun helloResultCrossesAParcelAndReadsAnOlderPayloadWithoutExtra() {
        val hello = HelloResult("svc", 1, 3, 2, 0, """{"x":1}""")
        val parcel = Parcel.obtain()
        // writeParcelable writes the class name before the fields, and readParcelable uses that
        // name to recreate the object.
        parcel.writeParcelable(hello, 0)
        parcel.setDataPosition(0)
        @Suppress("DEPRECATION")
        assertEquals(hello, parcel.readParcelable<HelloResult>(HelloResult::class.java.classLoader))

        // An older payload holds the name and four ints with no trailing string. readFromParcel
        // reads it directly, with no class name first, and must leave the extra field null.
        val older = Parcel.obtain()
        older.writeString("svc")
        listOf(1, 3, 2, 0).forEach(older::writeInt)
        older.setDataPosition(0)
        assertEquals(HelloResult("svc", 1, 3, 2, 0, null), HelloResult().apply { readFromParcel(older) })
    }
}
