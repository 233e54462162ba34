package dev.all4.logger

import dev.all4.logger.config.LoggerConfig
import dev.all4.logger.core.LogGates
import dev.all4.logger.core.LogLevel
import dev.all4.logger.output.LogSink
import kotlinx.serialization.Serializable
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.BeforeTest

@Serializable
data class Point(val x: Int, val y: Int)

data class Plain(val name: String)

private val ansi = Regex("\u001B\\[[0-9;]*m")

/** Drops ANSI colour codes, so a line reads the same whether the console has colours or not. */
fun plain(text: String): String = text.replace(ansi, "")

/** Runs [block] and returns what the console sink printed to stdout and stderr, without colours. */
fun consoleOf(block: () -> Unit): Pair<String, String> {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val (oldOut, oldErr) = System.out to System.err
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        block()
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
    return plain(out.toString()) to plain(err.toString())
}

/** The last line of a logged entry: its attributes, when it has any. */
fun attrsOf(entry: String): String = entry.substringAfterLast('\n').trim()

/**
 * Collects every entry through a LogSink, as a caller would, and puts the process-wide logger
 * state back after each test.
 */
abstract class LogCapture {
    val entries = mutableListOf<Pair<LogLevel, String>>()
    private val sink = LogSink { _, line, level -> entries += level to plain(line) }

    val lastAttrs: String get() = attrsOf(entries.last().second)

    @BeforeTest
    fun addSink() = Logger.addSink(sink)

    @AfterTest
    fun restoreLogger() {
        Logger.resetSinks()
        Logger.configure(LoggerConfig.DEV)
        LogGates.allowNoisy = false
        LogGates.noisySamplingRate = 1.0
    }
}
