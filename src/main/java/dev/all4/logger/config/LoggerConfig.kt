package dev.all4.logger.config

import dev.all4.logger.core.LogLevel

/**
 * Logger-Konfiguration
 */
public data class LoggerConfig(
    val minLevel: LogLevel = LogLevel.DEBUG,

    /**
     * Breite der Tag-Spalte in Zeichen
     */
    val tagWidth: Int = 25,

    /**
     * Breite der PID/TID-Spalte in Zeichen
     */
    val pidTidWidth: Int = 12,
) {
    /**
     * Berechnet die Einrückung für Attributzeilen basierend auf den Spaltenbreiten
     */
    val attributeIndent: Int = 19 + pidTidWidth + 1 + 2 + tagWidth + 2

    public companion object {
        /**
         * DEV and PROD keep the default widths, so attributeIndent is 19 + 12 + 1 + 2 + 25 + 2 =
         * 61 for both.
         */
        public val DEV: LoggerConfig = LoggerConfig(
            minLevel = LogLevel.DEBUG,
        )

        public val PROD: LoggerConfig = LoggerConfig(
            minLevel = LogLevel.INFO,
        )
    }
}
