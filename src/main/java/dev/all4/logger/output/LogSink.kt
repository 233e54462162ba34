package dev.all4.logger.output

import dev.all4.logger.core.LogLevel

/**
 * A destination for log output.
 *
 * Implement this interface to route log messages to custom destinations
 * (file writers, crash reporters, analytics, etc.).
 *
 * ```kotlin
 * LogOutput.addSink { tag, message, level ->
 *     // send to your service
 * }
 * ```
 */
public fun interface LogSink {
    /**
     * Called for each completed log message.
     *
     * @param tag      Log tag (e.g. class name or explicit tag)
     * @param message  Fully formatted log line
     * @param level    Severity level
     */
    public fun log(tag: String, message: String, level: LogLevel)
}
