package dev.all4.logger.output

import dev.all4.logger.core.LogLevel

/**
 * ANSI color codes for terminal output.
 */
public object AnsiColors {
    /**
     * RESET must follow any colored text, or the color carries into later terminal output.
     */
    public const val RESET: String = "\u001B[0m"
    public const val GRAY: String = "\u001B[90m"
    public const val WHITE: String = "\u001B[37m"
    public const val BLUE: String = "\u001B[34m"
    public const val GREEN: String = "\u001B[32m"
    public const val YELLOW: String = "\u001B[33m"
    public const val RED: String = "\u001B[31m"
    public const val BOLD: String = "\u001B[1m"
    public const val DIM: String = "\u001B[2m"

    /**
     * Get the appropriate color for a log level.
     *
     * @param level Log level
     * @return ANSI color code
     */
    public fun forLevel(level: LogLevel): String = when (level) {
        // This when has no else branch, so a new LogLevel value won't compile until it gets a
        // color here.
        LogLevel.VERBOSE -> WHITE
        LogLevel.DEBUG -> BLUE
        LogLevel.INFO -> GREEN
        LogLevel.WARN -> YELLOW
        LogLevel.ERROR -> RED
    }
}
