/*
 * Tests the output layer: the sink registry that LogOutput and Logger share, the LogFormatter
 * layout with and without ANSI colours, and ConsoleDetector's colour detection from environment
 * variables. Detection is tested in a child JVM started with a chosen environment, because the
 * running JVM's environment map cannot be changed.
 */
package dev.all4.logger.output

import dev.all4.logger.LogCapture
import dev.all4.logger.Logger
import dev.all4.logger.consoleOf
import dev.all4.logger.config.LoggerConfig
import dev.all4.logger.core.LogEntry
import dev.all4.logger.core.LogLevel
import dev.all4.logger.formatter.LogFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Started in a child JVM by the tests below, with an environment of their choosing. */
object ConsoleProbe {
    /**
     * JvmStatic gives the object a static main, so the child JVM can start it by class name.
     */
    @JvmStatic
    fun main(args: Array<String>) = print(ConsoleDetector.supportsAnsiColors())
}

class OutputTest : LogCapture() {
    private val seen = mutableListOf<Triple<String, String, LogLevel>>()
    private val sink = LogSink { tag, message, level -> seen += Triple(tag, message, level) }

    @Test
    fun `every sink gets each line until it is removed, and reset keeps only the console`() {
        LogOutput.addSink(sink)
        // Adding the same sink twice still delivers each line to it once, as seen.size being 2
        // shows.
        LogOutput.addSink(sink)
        LogOutput.print("raw", LogLevel.WARN)
        Logger.i("SinkTag", "via logger")
        // A raw print without a tag arrives under the tag "Logger".
        assertEquals(Triple("Logger", "raw", LogLevel.WARN), seen[0])
        assertEquals("SinkTag", seen[1].first)
        assertTrue(seen[1].second.endsWith(": via logger"))
        assertEquals(2, seen.size)

        LogOutput.removeSink(sink)
        Logger.i("SinkTag", "not seen")
        Logger.addSink(sink)
        Logger.removeSink(sink)
        LogOutput.print("not seen either", LogLevel.INFO, "Tag")
        Logger.addSink(sink)
        // resetSinks also drops LogCapture's sink, which is why the console-only entry is missing
        // from entries.
        LogOutput.resetSinks()
        val (console) = consoleOf { Logger.i("SinkTag", "console only") }
        assertEquals(2, seen.size)
        assertTrue(console.contains(": console only"), console)
        // The fourth entry is the tagged raw print, which reached LogCapture's sink but not this
        // test's.
        assertEquals(listOf(LogLevel.WARN, LogLevel.INFO, LogLevel.INFO, LogLevel.INFO), entries.map { it.first })
    }

    @Test
    fun `the formatter writes plain and coloured lines`() {
        val config = LoggerConfig(tagWidth = 4, pidTidWidth = 6)
        val entry = LogEntry(LogLevel.WARN, "Fmt", "msg", JsonObject(mapOf("k" to JsonPrimitive(1))), "01-02 03:04:05.678", 12, 3)
        val indent = " ".repeat(config.attributeIndent)
        // Tag width 4 pads "Fmt" to "Fmt ", and pidTidWidth 6 right-aligns "12-3" as "  12-3".
        assertEquals("01-02 03:04:05.678   12-3 W Fmt : msg\n$indent{\"k\":1}", LogFormatter(config, false).format(entry))
        val (reset, dim, bold, yellow) = listOf(AnsiColors.RESET, AnsiColors.DIM, AnsiColors.BOLD, AnsiColors.YELLOW)
        // The timestamp, numbers and attributes are dim, and the level letter is bold in the
        // level's colour. The tag takes the level's colour, and the message stays uncoloured.
        assertEquals(
            "${dim}01-02 03:04:05.678$reset $dim  12-3$reset $yellow${bold}W$reset ${yellow}Fmt $reset: msg\n" +
                "$indent$dim{\"k\":1}$reset",
            LogFormatter(config, true).format(entry),
        )
        assertEquals(
            listOf(AnsiColors.WHITE, AnsiColors.BLUE, AnsiColors.GREEN, AnsiColors.YELLOW, AnsiColors.RED),
            LogLevel.entries.map { AnsiColors.forLevel(it) },
        )
    }

    private fun colorsWith(vararg env: Pair<String, String>): Boolean {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ConsoleProbe::class.java.name)
        // The environment is cleared first, so variables of the shell running the tests cannot
        // leak into the child and sway detection.
        process.environment().clear()
        process.environment().putAll(env)
        return process.start().inputStream.bufferedReader().readText().trim().toBooleanStrict()
    }

    @Test
    fun `colour support follows NO_COLOR, FORCE_COLOR, the IDE, COLORTERM and TERM`() {
        assertEquals(false, colorsWith())
        // A non-empty NO_COLOR wins over FORCE_COLOR, while an empty one is ignored. An empty
        // environment, and an IDE variable with TERM=xterm, both yield false.
        assertEquals(false, colorsWith("NO_COLOR" to "1", "FORCE_COLOR" to "1"))
        assertEquals(true, colorsWith("NO_COLOR" to "", "FORCE_COLOR" to "1", "IDEA_INITIAL_DIRECTORY" to "/"))
        assertEquals(false, colorsWith("IDEA_INITIAL_DIRECTORY" to "/", "TERM" to "xterm"))
        assertEquals(true, colorsWith("TERMINAL_EMULATOR" to "JetBrains-JediTerm"))
        assertEquals(true, colorsWith("COLORTERM" to "truecolor"))
        assertEquals(true, colorsWith("TERM" to "xterm-256color"))
        assertEquals(false, colorsWith("TERM" to "dumb"))
    }
}
