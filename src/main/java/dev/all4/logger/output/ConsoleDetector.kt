package dev.all4.logger.output

/**
 * Detects console color support via platform-specific checks.
 *
 * - **JVM:** checks `TERM`, `COLORTERM`, `NO_COLOR`, `FORCE_COLOR`, and IntelliJ run console detection
 */
public object ConsoleDetector {
    /**
     * Reads the environment on every call; nothing is cached.
     */
    public fun supportsAnsiColors(): Boolean = dev.all4.logger.platform.supportsAnsiColors()
}
