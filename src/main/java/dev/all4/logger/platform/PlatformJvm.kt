package dev.all4.logger.platform

import dev.all4.logger.core.LogLevel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * JVM implementation.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")

internal fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * Uses the system default time zone: month-day plus time to milliseconds, with no year.
 */
internal fun currentTimeFormatted(): String = LocalDateTime.now().format(timeFormatter)

internal fun currentPid(): Long = ProcessHandle.current().pid()

internal fun currentThreadId(): Long = Thread.currentThread().id

/**
 * Reports whether the JVM stdout declares ANSI color support.
 *
 * Signals:
 * - `NO_COLOR` forces disable, `FORCE_COLOR` forces enable.
 * - IntelliJ Run Console forces disable.
 * - JetBrains Terminal, `COLORTERM`, and supporting `TERM` values enable.
 * - Otherwise, a real console outside Windows enables.
 */
internal fun supportsAnsiColors(): Boolean {
    val term = System.getenv("TERM").orEmpty()
    val colorTerm = System.getenv("COLORTERM").orEmpty()
    val ideaTerminal = System.getenv("TERMINAL_EMULATOR")?.contains("JetBrains", ignoreCase = true) == true
    // A variable that is set but empty counts as absent for both flags.
    val forceColor = System.getenv("FORCE_COLOR")?.isNotEmpty() == true
    val noColor = System.getenv("NO_COLOR")?.isNotEmpty() == true

    // IntelliJ run console is detected via a launcher system property or environment variable.
    val isIdeaRunConsole = System.getProperty("idea.launcher.bin.path") != null ||
        System.getenv("IDEA_INITIAL_DIRECTORY") != null

    // Order matters. NO_COLOR beats FORCE_COLOR, and both override IDE and TERM detection.
    return when {
        noColor -> false
        forceColor -> true
        isIdeaRunConsole -> false // Coloring disabled for IntelliJ Run Console
        ideaTerminal -> true
        colorTerm.isNotEmpty() -> true
        // These are substring checks, so a value like xterm-256color matches the first one.
        term.contains("color") -> true
        term.contains("xterm") -> true
        term.contains("256") -> true
        term.contains("ansi") -> true
        // Fall back to an attached console, except on Windows
        System.console() != null && !System.getProperty("os.name").contains("Windows", ignoreCase = true) -> true
        else -> false
    }
}

internal fun printStdout(message: String) {
    println(message)
}

internal fun printStderr(message: String) {
    System.err.println(message)
}

internal fun printPlatformLog(tag: String, message: String, level: LogLevel) {
    // Only ERROR goes to stderr. Other levels go to stdout, and the two streams are written
    // separately.
    if (level == LogLevel.ERROR) {
        printStderr(message)
    } else {
        printStdout(message)
    }
}
