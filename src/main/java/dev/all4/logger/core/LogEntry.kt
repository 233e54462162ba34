package dev.all4.logger.core

import dev.all4.logger.platform.currentPid
import dev.all4.logger.platform.currentThreadId
import dev.all4.logger.platform.currentTimeFormatted
import kotlinx.serialization.json.JsonElement

/**
 * Represents a single log entry.
 */
data class LogEntry(
  val level: LogLevel,
  val tag: String,
  val message: String,
  val attributes: JsonElement? = null,
  val timestamp: String = currentTimeFormatted(),
  val pid: Long = currentPid(),
  val threadId: Long = currentThreadId(),
)
