/*
 * Checks the logger returned by logger(tag) and its extensions against entries captured by
 * LogCapture's sink. Each call's level, tag column and attribute line are read back from the
 * captured text. The assertions therefore depend on the layout: the message on the first line, a
 * throwable on the second and attributes on the last.
 */
package dev.all4.logger

import dev.all4.logger.core.LogLevel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class KLoggerTest : LogCapture() {

    @Test
    fun `an instance logger logs under its tag`() {
        val log = logger("Inst")
        log.i("x", mapOf("a" to 1, "b" to null))
        assertEquals("""{"data":{"a":1,"b":null}}""", lastAttrs)
        log.w("plain")
        log.e("bad", IllegalStateException("r"))
        assertEquals(listOf(LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR), entries.map { it.first })
        // The tag sits in a padded column, so every line carries the same fixed-width slice.
        assertTrue(entries.all { it.second.contains(" Inst                     : ") })
        assertEquals("java.lang.IllegalStateException: r", entries.last().second.lines()[1])
    }

    @Test
    fun `the extensions build entries with attributes, schemas and causes`() {
        val log = logger("Ext")
        log.attr("k", 1).i { "a" }
        log.attr(mapOf("m" to 2)).w { "b" }
        log.schema(Point(1, 2)).d { "c" }
        log.info { "d" }
        log.w(mapOf("m" to 3)) { "e" }
        log.i("f", Point(3, 4))
        log.error(Point(5, 6)) { "g" }
        log.e(RuntimeException("r")) { "h" }
        // The block would throw if run, so the test passing shows it is skipped below the minimum
        // level.
        log.v { error("below the level") }
        // Entries built by the extensions end in a "{}" attribute line even when nothing was
        // attached, as "d" and "h" show.
        assertEquals(
            listOf(
                """{"data":{"k":1}}""",
                """{"data":{"m":2}}""",
                """{"point":{"x":1,"y":2}}""",
                "{}",
                """{"data":{"m":3}}""",
                """{"point":{"x":3,"y":4}}""",
                """{"point":{"x":5,"y":6}}""",
                "{}",
            ),
            entries.map { attrsOf(it.second) },
        )
        assertEquals("java.lang.RuntimeException: r", entries.last().second.lines()[1])
        assertEquals(LogLevel.ERROR, entries.last().first)
    }
}
