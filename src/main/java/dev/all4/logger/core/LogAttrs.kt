package dev.all4.logger.core

/** Reserved attrs keys (logger-only). */
object LogAttrs {
  /**
   * LoggerView.enrich adds these after caller attrs, so a caller key with the same name is
   * replaced.
   */
  const val NOISY = "logger.noisy"
  const val ORIGINAL_LEVEL = "logger.original_level"
}
