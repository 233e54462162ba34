package dev.all4.logger.formatter

import dev.all4.logger.config.LoggerConfig
import dev.all4.logger.core.LogEntry
import dev.all4.logger.output.AnsiColors
import kotlinx.serialization.json.JsonElement

/**
 * Formats log entries for human-readable console output.
 *
 * Output format:
 * ```
 * <timestamp> <pid>-<tid> <level> <tag>: <message>
 *   <attributes as JSON>
 * ```
 *
 * @property config Logger configuration for formatting
 * @property useColors Whether to include ANSI color codes
 */
public class LogFormatter(
    private val config: LoggerConfig,
    private val useColors: Boolean,
) {

    /**
     * Formats a log entry to string.
     *
     * @param entry The log entry to format
     * @return Formatted string representation
     */
    public fun format(entry: LogEntry): String {
        return if (useColors) {
            formatWithColors(entry)
        } else {
            formatPlain(entry)
        }
    }

    /**
     * Formats with ANSI color codes.
     */
    internal fun formatWithColors(entry: LogEntry): String {
        val levelColor = AnsiColors.forLevel(entry.level)

        // Format fields
        val timestamp = entry.timestamp
        // Only left-padded, never truncated. With pidTidWidth 8, "123-45" becomes "  123-45", and
        // a longer value overflows the column.
        val pidTid = padStart("${entry.pid}-${entry.threadId}", config.pidTidWidth)
        val level = entry.level.label
        // Truncating before padding keeps the tag column exactly tagWidth wide. With width 5,
        // "Network" becomes "Netwo" and "UI" becomes "UI   ".
        val tag = padEnd(takeString(entry.tag, config.tagWidth), config.tagWidth)

        // Build main line
        val mainLine = buildString {
            append("${AnsiColors.DIM}$timestamp${AnsiColors.RESET} ")
            append("${AnsiColors.DIM}$pidTid${AnsiColors.RESET} ")
            append("$levelColor${AnsiColors.BOLD}$level${AnsiColors.RESET} ")
            append("$levelColor$tag${AnsiColors.RESET}: ")
            append(entry.message)
        }

        // Add attributes
        return appendAttributes(mainLine, entry.attributes, AnsiColors.DIM, AnsiColors.RESET)
    }

    /**
     * Formats without colors.
     */
    internal fun formatPlain(entry: LogEntry): String {
        val timestamp = entry.timestamp
        val pidTid = padStart("${entry.pid}-${entry.threadId}", config.pidTidWidth)
        val level = entry.level.label
        val tag = padEnd(takeString(entry.tag, config.tagWidth), config.tagWidth)

        val mainLine = "$timestamp $pidTid $level $tag: ${entry.message}"

        return appendAttributes(mainLine, entry.attributes, "", "")
    }

    /**
     * Appends formatted attributes to the main line, with multi-line support.
     */
    private fun appendAttributes(
        mainLine: String,
        attrs: JsonElement?,
        dimColor: String,
        resetColor: String,
    ): String {
        // With no attributes the result is just the main line, with no trailing newline.
        if (attrs == null) return mainLine

        val attrsStr = attrs.toString()
        val indent = repeatSpaces(config.attributeIndent)
        
        // Only apply dim color if we are using colors
        val useColorString = dimColor.isNotEmpty()

        // Simple multi-line indentation
        return buildString {
            append(mainLine)
            append("\n")
            append(indent)
            
            // Each line is wrapped in dim/reset on its own, and every newline is followed by the
            // indent. This keeps a multi-line attribute block aligned under the main line.
            var lineStart = true
            for (char in attrsStr) {
                if (lineStart && useColorString) {
                    append(dimColor)
                }
                append(char)
                
                if (char == '\n') {
                    if (useColorString) {
                        append(resetColor)
                    }
                    append(indent)
                    lineStart = true
                } else {
                    lineStart = false
                }
            }
            
            // Closes the dim opened for the last line, which has no newline to reset it.
            if (useColorString) {
                append(resetColor)
            }
        }
    }

    /**
     * Pads string to the left to reach minimum length.
     */
    private fun padStart(str: String, length: Int): String {
        val current = str.length
        if (current >= length) return str
        return repeatSpaces(length - current) + str
    }

    /**
     * Pads string to the right to reach minimum length.
     */
    private fun padEnd(str: String, length: Int): String {
        val current = str.length
        if (current >= length) return str
        return str + repeatSpaces(length - current)
    }

    /**
     * Returns at most [maxLength] leading characters; empty when [maxLength] is not positive.
     */
    private fun takeString(str: String, maxLength: Int): String {
        // A non-positive width gives an empty tag, which padEnd then leaves empty.
        if (maxLength <= 0) return ""
        if (str.length <= maxLength) return str
        return str.substring(0, maxLength)
    }

    /**
     * Returns [count] spaces; empty when [count] is not positive.
     */
    private fun repeatSpaces(count: Int): String {
        if (count <= 0) return ""
        return " ".repeat(count)
    }
}
