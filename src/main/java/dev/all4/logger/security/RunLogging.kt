package dev.all4.logger.security

import dev.all4.logger.Logger
import kotlin.coroutines.cancellation.CancellationException

/**
 * Executes [block], returning its value, or returning `null` on exception other than cancellation.
 * The exception message is logged at [Logger.e] with [context].
 *
 * ```kotlin
 * val user = runLogging("UserService", "Loading user") { api.getUser(id) }
 * ```
 *
 * @param tag Log tag for error reporting.
 * @param context Human-readable description of the operation.
 * @param block The logic to execute.
 * @return The result of [block], or `null` if an exception was thrown.
 */
public inline fun <T> runLogging(
    tag: String,
    context: String,
    block: () -> T
): T? = try {
    // This catches Exception only, so Errors propagate. A CancellationException is rethrown, so a
    // cancelled coroutine stops.
    block()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // e.message may be null, which logs "<context> failed: null".
    Logger.e(tag, "$context failed: ${e.message}", e)
    // A block that returns null gives the same result, so callers can't tell a failure from it.
    null
}

/**
 * Executes [block], returning its value, or returning [default] on exception other than
 * cancellation.
 * The exception message is logged at [Logger.e] with [context].
 *
 * ```kotlin
 * val user = runLogging("UserService", "Loading user", User.EMPTY) { api.getUser(id) }
 * ```
 *
 * @param tag Log tag for error reporting.
 * @param context Human-readable description of the operation.
 * @param default Value returned when an exception is thrown.
 * @param block The logic to execute.
 * @return The result of [block], or [default] if an exception was thrown.
 */
public inline fun <T> runLogging(
    tag: String,
    context: String,
    default: T,
    block: () -> T
): T = try {
    block()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Logger.e(tag, "$context failed: ${e.message}", e)
    default
}
