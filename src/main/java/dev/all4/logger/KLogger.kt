package dev.all4.logger

/** Instance-style named logger. */
interface KLogger {
    val tag: String

    fun v(message: String)
    fun v(message: String, attrs: Map<String, Any?>)

    fun d(message: String)
    fun d(message: String, attrs: Map<String, Any?>)

    fun i(message: String)
    fun i(message: String, attrs: Map<String, Any?>)

    fun w(message: String)
    fun w(message: String, attrs: Map<String, Any?>)

    fun e(message: String)
    fun e(message: String, attrs: Map<String, Any?>)
    /**
     * Only the error level accepts a throwable, and no overload takes both attributes and a
     * throwable.
     */
    fun e(message: String, throwable: Throwable)
}
