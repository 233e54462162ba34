/*
 * Drives the static Logger entry points end to end: the stdout and stderr split, level filtering,
 * column widths from LoggerConfig, map and schema attributes, lazy builders and error causes. Each
 * test reads back what LogCapture's sink collected, or what consoleOf caught. LogCapture puts the
 * config, sinks and gates back afterwards, so a test may reconfigure Logger freely.
 */
package dev.all4.logger

import dev.all4.logger.config.LoggerConfig
import dev.all4.logger.context.withLoggingContext
import dev.all4.logger.core.LogLevel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Empty classes used only for their type names, which become schema keys: HTTPServer logs as
 * "httpserver", V2Event as "v2event" and UserLogin as "user_login".
 */
class HTTPServer
class V2Event
class UserLogin

/**
 * Its snake_case name is "data", the same key that map attributes use, so it is logged as
 * "data_schema" instead.
 */
@Serializable
data class Data(val n: Int)

class LoggerTest : LogCapture() {

    @Test
    fun `plain entries go to stdout, errors to stderr, nothing below the minimum level`() {
        val (out, err) = consoleOf {
            Logger.v("Plain", "hidden")
            Logger.i("Plain", "hello")
            Logger.e("Plain", "broken")
        }
        // A timestamp with milliseconds, then two numbers joined by a dash, right-aligned in their
        // column.
        val header = """\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} +\d+-\d+"""
        assertTrue(Regex("$header I Plain {20}: hello").matches(out.trim()), out)
        assertTrue(Regex("$header E Plain {20}: broken").matches(err.trim()), err)
        assertEquals(listOf(LogLevel.INFO, LogLevel.ERROR), entries.map { it.first })
    }

    @Test
    fun `configuration sets the level, cuts and pads the columns and indents attributes`() {
        // With tagWidth 5, "Network" is cut to "Netwo" and "UI" is padded to "UI   ". The
        // timestamp takes 18 characters, and then a separating space plus the 30-wide number
        // column fill characters 18 to 48.
        Logger.configure(LoggerConfig(tagWidth = 5, pidTidWidth = 30))
        Logger.i("Network", "cut", mapOf("k" to 1))
        Logger.i("UI", "pad")
        val (cut, pad) = entries.map { it.second }
        assertTrue(Regex(""" {2,}\d+-\d+""").matches(cut.substring(18, 49)), cut)
        assertTrue(cut.startsWith(" I Netwo: cut\n", 49), cut)
        assertTrue(pad.startsWith(" I UI   : pad", 49), pad)
        // Attributes are indented by 59 spaces, the column where the message starts: 49, plus 3
        // for " I ", plus 5 for the tag, plus 2 for ": ".
        assertEquals(" ".repeat(59) + """{"data":{"k":1}}""", cut.substringAfter('\n'))

        Logger.configure(LoggerConfig.PROD)
        Logger.d("Prod", "hidden")
        Logger.setMinLevel(LogLevel.WARN)
        Logger.i("Prod", "hidden")
        Logger.w("Prod", "shown")
        // PROD dropped the DEBUG entry, and the WARN minimum dropped the second INFO one.
        assertEquals(listOf(LogLevel.INFO, LogLevel.INFO, LogLevel.WARN), entries.map { it.first })
    }

    @Test
    fun `map attributes go under data, eagerly and lazily`() {
        Logger.i("Map", "eager", mapOf("a" to 1, "b" to null))
        assertEquals("""{"data":{"a":1,"b":null}}""", lastAttrs)
        // The eager map and the builder's attr call merge into one "data" object, with the map's
        // keys first.
        Logger.w("Map", mapOf("a" to 1)) { attr("b", 2); "lazy" }
        assertEquals("""{"data":{"a":1,"b":2}}""", lastAttrs)
        assertTrue(entries.last().second.contains(" W Map") && entries.last().second.contains(": lazy\n"))
    }

    @Test
    fun `a map that cannot be serialized logs the failure, then the message with the map's text`() {
        // Throws on its first toString and returns "flaky" after, so only the first serialization
        // attempt fails.
        val flaky = object {
            var calls = 0
            override fun toString() = if (calls++ == 0) throw IllegalStateException("boom") else "flaky"
        }
        withLoggingContext("request_id", "r1") {
            Logger.w("Map", "kept", mapOf("v" to flaky))
        }
        // The ERROR entry for the failure comes first, then the WARN entry itself.
        val (failure, message) = entries
        assertEquals(LogLevel.ERROR, failure.first)
        assertTrue(failure.second.contains(": serialization.failed: boom\n"), failure.second)
        val properties = Json.parseToJsonElement(attrsOf(failure.second)).jsonObject
        assertEquals("\"IllegalStateException\"", properties["kind"].toString())
        assertEquals("""{"request_id":"r1"}""", properties["context"].toString())
        assertEquals(LogLevel.WARN, message.first)
        assertTrue(message.second.contains(": kept\n"))
        // The WARN entry keeps the context and carries the map's text, from the second toString
        // call, under "payload" in place of "data".
        assertEquals("""{"context":{"request_id":"r1"},"payload":"{v=flaky}"}""", lastAttrs)
    }

    @Test
    fun `the lazy builder collects attributes, a cause and a schema, and does not run below the level`() {
        var ran = false
        // VERBOSE is below the minimum, so the builder block must not run at all.
        Logger.v("Lazy") { ran = true; "never" }
        assertFalse(ran)
        Logger.d("Lazy") {
            attr("k", "v")
            withCause(IllegalStateException("bad"))
            schema(Point(1, 2))
            "built"
        }
        val lines = entries.single().second.lines()
        assertTrue(lines[0].endsWith(": built"))
        assertEquals("java.lang.IllegalStateException: bad", lines[1])
        assertEquals("""{"data":{"k":"v"},"point":{"x":1,"y":2}}""", lines[2].trim())
    }

    @Test
    fun `schemas log under their snake_case type name, or as their text`() {
        Logger.i("Schema", "eager", Point(1, 2))
        assertEquals("""{"point":{"x":1,"y":2}}""", lastAttrs)
        Logger.w("Schema", Plain("p")) { "lazy" }
        assertEquals("""{"plain":"Plain(name=p)"}""", lastAttrs)
        Logger.tag("Schema").schema(HTTPServer()).schema(V2Event()).schema(UserLogin()).i { "keys" }
        assertEquals(setOf("httpserver", "v2event", "user_login"), Json.parseToJsonElement(lastAttrs).jsonObject.keys)
        // Attributes given before and after a schema land in one "data" object, which keeps its
        // first-inserted place ahead of "data_schema".
        Logger.tag("Schema").attr("k", 1).schema(Data(2)).attr("m", 3).i { "data" }
        assertEquals("""{"data":{"k":1,"m":3},"data_schema":{"n":2}}""", lastAttrs)
        // Here the eager schema comes before the builder's attribute in the JSON.
        Logger.i("Schema", Data(4)) { attr("k", 1); "data" }
        assertEquals("""{"data_schema":{"n":4},"data":{"k":1}}""", lastAttrs)
    }

    @Test
    fun `errors carry their throwable on a line of its own`() {
        Logger.e("Err", "failed", IllegalStateException("boom"))
        assertEquals("java.lang.IllegalStateException: boom", entries.last().second.lines()[1])
        Logger.e("Err", IllegalArgumentException("bad")) { "lazy failed" }
        val lines = entries.last().second.lines()
        assertTrue(lines[0].endsWith(" E Err                      : lazy failed"))
        assertEquals("java.lang.IllegalArgumentException: bad", lines[1])
    }

    @Test
    fun `the fluent tag builder logs at each level with what it collected`() {
        // The block would throw if run, so this also checks that verbose is filtered before the
        // block runs.
        Logger.tag("Fluent").verbose { error("below the level") }
        Logger.tag("Fluent").attr("k", 1).withCause(RuntimeException("x")).schema(Point(1, 2)).warn { "w" }
        assertEquals("java.lang.RuntimeException: x", entries.last().second.lines()[1])
        assertEquals("""{"data":{"k":1},"point":{"x":1,"y":2}}""", lastAttrs)
        Logger.tag("Fluent").attr(mapOf("m" to 2)).e { "e" }
        assertEquals("""{"data":{"m":2}}""", lastAttrs)
        assertEquals(listOf(LogLevel.WARN, LogLevel.ERROR), entries.map { it.first })
    }
}
