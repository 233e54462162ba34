/*
 * Ranks five severities from 0 to 4 and looks them up again by number or by label.
 */
package dev.all4.logger.core

enum class LogLevel(val level: Int, val label: String) {
  VERBOSE(0, "V"),
  DEBUG(1, "D"),
  INFO(2, "I"),
  WARN(3, "W"),
  ERROR(4, "E");

  companion object {
    /**
     * Any unknown number or label falls back to DEBUG, for example 7 or "x".
     */
    fun fromLevel(level: Int): LogLevel = entries.firstOrNull { it.level == level } ?: DEBUG
    fun fromLabel(label: String): LogLevel = entries.firstOrNull { it.label.equals(label, ignoreCase = true) } ?: DEBUG
  }
}
