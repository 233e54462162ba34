package dev.all4.logger.output

import dev.all4.logger.core.LogLevel
import dev.all4.logger.platform.printPlatformLog
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Central log output router.
 *
 * Routes formatted log messages to one or more [LogSink] instances.
 * By default, delegates to [printPlatformLog] which handles platform-specific console output.
 *
 * ## Custom sinks
 * Use [addSink] / [removeSink] to manage sinks, or [resetSinks] to start fresh:
 *
 * ```kotlin
 * // Add a file logger alongside the default console output
 * val fileLogger = LogSink { tag, message, level ->
 *     fileWriter.appendLine("[$level] $tag: $message")
 * }
 * LogOutput.addSink(fileLogger)
 *
 * // Remove it later
 * LogOutput.removeSink(fileLogger)
 * ```
 */
public object LogOutput {
    private const val TAG = "Logger"

    /**
     * Kept as one instance so removeSink and resetSinks can find it by identity.
     */
    private val defaultSink = LogSink { tag, message, level ->
        printPlatformLog(tag, message, level)
    }

    /**
     * A set, so adding the same sink twice registers it once. Iteration follows insertion order,
     * so the default sink runs first. Copy-on-write, so threads can add or remove sinks while
     * others log.
     */
    private val sinks = CopyOnWriteArraySet<LogSink>(listOf(defaultSink))

    /** Add a custom sink for log output. */
    public fun addSink(sink: LogSink) { sinks.add(sink) }

    /** Remove a previously added sink. */
    public fun removeSink(sink: LogSink) { sinks.remove(sink) }

    /** Remove all sinks including the default, then re-add only the default. */
    public fun resetSinks() {
        // This also restores the default if it was removed earlier, and drops every custom sink.
        sinks.clear()
        sinks.add(defaultSink)
    }

    /**
     * Print formatted log message to all active sinks.
     *
     * @param message Pre-formatted log message
     * @param level Log level
     */
    public fun print(message: String, level: LogLevel) {
        print(message, level, TAG)
    }

    /**
     * Print formatted log message with explicit tag to all active sinks.
     *
     * @param message Pre-formatted log message
     * @param level Log level
     * @param tag Log tag to use
     */
    public fun print(message: String, level: LogLevel, tag: String) {
        // Sinks iterate over a copy, so a sink that adds or removes sinks while logging doesn't
        // disturb this loop. An exception from one sink stops delivery to the sinks after it.
        val activeSinks = sinks.toList()
        activeSinks.forEach { sink ->
            sink.log(tag, message, level)
        }
    }
}
