package dev.all4.logger.core

import dev.all4.logger.Logger
import kotlin.random.Random

/**
 * With isNoisy set, every call is gated by LogGates and tagged with logger.noisy = true.
 */
class LoggerView(private val isNoisy: Boolean) {
  fun verbose(tag: String, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = emit(LogLevel.VERBOSE, tag, null, attrs, message)
  fun debug(tag: String, throwable: Throwable? = null, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = emit(LogLevel.DEBUG, tag, throwable, attrs, message)
  fun info(tag: String, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = emit(LogLevel.INFO, tag, null, attrs, message)
  fun warn(tag: String, throwable: Throwable? = null, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = emit(LogLevel.WARN, tag, throwable, attrs, message)
  fun error(tag: String, throwable: Throwable? = null, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = emit(LogLevel.ERROR, tag, throwable, attrs, message)

  // Short aliases
  fun v(tag: String, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = verbose(tag, attrs, message)
  fun d(tag: String, throwable: Throwable? = null, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = debug(tag, throwable, attrs, message)
  fun i(tag: String, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = info(tag, attrs, message)
  fun w(tag: String, throwable: Throwable? = null, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = warn(tag, throwable, attrs, message)
  fun e(tag: String, throwable: Throwable? = null, attrs: Map<String, Any?> = emptyMap(), message: () -> String) = error(tag, throwable, attrs, message)

  private fun emit(
    originalLevel: LogLevel,
    tag: String,
    throwable: Throwable?,
    attrs: Map<String, Any?>,
    message: () -> String
  ) {
    // Noisy logs may be demoted to VERBOSE
    val effectiveLevel = effectiveLevel(originalLevel)
    // Checked before enrich and message(), so a filtered call never builds attrs or runs the
    // lambda.
    if (!Logger.isEnabled(effectiveLevel)) return

    // Keeps the caller's level even when effectiveLevel demoted it to VERBOSE.
    val finalAttrs = enrich(originalLevel, attrs)

    val msg = message()
    // Appends the throwable's toString(), which holds its class and message but no stack trace.
    val finalMsg = if (throwable == null) msg else "$msg\n$throwable"

    when (effectiveLevel) {
      LogLevel.VERBOSE -> Logger.v(tag, finalMsg, finalAttrs)
      LogLevel.DEBUG -> Logger.d(tag, finalMsg, finalAttrs)
      LogLevel.INFO -> Logger.i(tag, finalMsg, finalAttrs)
      LogLevel.WARN -> Logger.w(tag, finalMsg, finalAttrs)
      LogLevel.ERROR -> Logger.e(tag, finalMsg, finalAttrs)
    }
  }

  /** Adds reserved attrs: logger.noisy / logger.original_level. */
  private fun enrich(originalLevel: LogLevel, attrs: Map<String, Any?>): Map<String, Any?> {
    // Reserved keys come last in the plus, so they win over caller keys with the same name.
    return attrs + mapOf(
      LogAttrs.NOISY to isNoisy,
      LogAttrs.ORIGINAL_LEVEL to originalLevel.name.lowercase()
    )
  }

  /**
   * Effective level behavior:
   * - Normal: keep original level (no forcing)
   * - Noisy + allowNoisy=false: force VERBOSE
   * - Noisy + allowNoisy=true: keep original level (sampled by rate)
   */
  private fun effectiveLevel(original: LogLevel): LogLevel {
    // 1) Normal is always allowed (but may be filtered by min level)
    if (!isNoisy) return original

    // 2) Noisy and not allowed -> demote to VERBOSE
    if (!LogGates.allowNoisy) return LogLevel.VERBOSE

    // 3) Noisy and allowed, but sampled
    val rate = LogGates.noisySamplingRate.coerceIn(0.0, 1.0)
    // The two bounds return without drawing a random number.
    if (rate >= 1.0) return original
    if (rate <= 0.0) return LogLevel.VERBOSE
    // With rate 0.25, about one call in four keeps its original level and the rest become VERBOSE.
    return if (Random.nextDouble() < rate) original else LogLevel.VERBOSE
  }
}
