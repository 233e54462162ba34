package dev.all4.logger.core

/** Logger mode: normal or noisy. */
enum class LogMode {
  Normal,
  Noisy
}
