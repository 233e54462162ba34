/*
 * Checks the JSON that the formatter package builds. First come the properties that describe a
 * throwable, with fallbacks when it has no cause, message or stack. Then comes
 * AttributeSerializer's mapping of plain values, maps, JSON elements and serializable classes,
 * where anything else falls back to its toString text.
 */
package dev.all4.logger.formatter

import dev.all4.logger.Plain
import dev.all4.logger.Point
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FormatterTest {

    @Test
    fun `error properties describe the throwable, its cause and where it was thrown`() {
        // The cause's message is used as "cause" and the simple class name as "kind". The origin
        // fields come from the frame where the exception was built, here in this test.
        val properties = RuntimeException("se", IllegalArgumentException("root")).serializeErrorProperties().jsonObject
        assertEquals(
            listOf("cause", "stack_trace", "message", "kind", "origin_class", "origin_method", "origin_file", "origin_line"),
            properties.keys.toList(),
        )
        assertEquals("root", properties["cause"]!!.jsonPrimitive.content)
        assertEquals("se", properties["message"]!!.jsonPrimitive.content)
        assertEquals("RuntimeException", properties["kind"]!!.jsonPrimitive.content)
        assertEquals(FormatterTest::class.java.name, properties["origin_class"]!!.jsonPrimitive.content)
        assertEquals("FormatterTest.kt", properties["origin_file"]!!.jsonPrimitive.content)
        assertTrue(properties["stack_trace"]!!.jsonPrimitive.content.startsWith("java.lang.RuntimeException: se"))

        // With no stack frames the origin fields read "Unknown" with line -1, and the stack trace
        // is only the throwable's text followed by a newline.
        val bare = IllegalStateException().apply { stackTrace = emptyArray() }
        assertEquals(
            ErrorProperties("No cause", "java.lang.IllegalStateException\n", "No message", "IllegalStateException", "Unknown", "Unknown", "Unknown", -1),
            LogSerializer().serializeErrorProperties(bare),
        )
    }

    @Suppress("DEPRECATION")
    @Test
    fun `attributes and schemas serialize to JSON, falling back to their text`() {
        // The map key 1 becomes the string "1", the JsonPrimitive goes in as it is, and Plain,
        // which is not serializable, becomes its text.
        val attrs = mapOf("s" to "x", "n" to 1, "b" to true, "z" to null, "m" to mapOf(1 to "one"), "j" to JsonPrimitive(5), "o" to Plain("p"))
        val expected = """{"s":"x","n":1,"b":true,"z":null,"m":{"1":"one"},"j":5,"o":"Plain(name=p)"}"""
        assertEquals(expected, AttributeSerializer.serializeMapToJson(attrs).toString())
        assertEquals(expected, AttributeSerializer.serializeMap(attrs))
        assertEquals(JsonPrimitive(2.5), AttributeSerializer.toJsonElement(2.5))
        assertEquals("""{"x":1,"y":2}""", AttributeSerializer.serialize(Point(1, 2)).toString())
        assertEquals(JsonPrimitive("Plain(name=p)"), AttributeSerializer.serialize(Plain("p")))
        assertEquals("""{"x":1,"y":2}""", AttributeSerializer.serializeToString(Point(1, 2)))
    }
}
