package dev.all4.logger

/**
 * Private to this file, so only code here can create it; it holds no state besides the tag.
 */
private class KLoggerImpl(override val tag: String) : KLogger {
    /**
     * Each method forwards its arguments unchanged to Logger, passing this instance's tag first.
     */
    override fun v(message: String) = Logger.v(tag, message)
    override fun v(message: String, attrs: Map<String, Any?>) = Logger.v(tag, message, attrs)
    override fun d(message: String) = Logger.d(tag, message)
    override fun d(message: String, attrs: Map<String, Any?>) = Logger.d(tag, message, attrs)
    override fun i(message: String) = Logger.i(tag, message)
    override fun i(message: String, attrs: Map<String, Any?>) = Logger.i(tag, message, attrs)
    override fun w(message: String) = Logger.w(tag, message)
    override fun w(message: String, attrs: Map<String, Any?>) = Logger.w(tag, message, attrs)
    override fun e(message: String) = Logger.e(tag, message)
    override fun e(message: String, attrs: Map<String, Any?>) = Logger.e(tag, message, attrs)
    override fun e(message: String, throwable: Throwable) = Logger.e(tag, message, throwable)
}

/**
 * Creates a KLogger instance with the specified tag.
 *
 * @param tag The tag to use for the logger instance
 * @return A KLogger instance
 */
fun logger(tag: String): KLogger {
    // Each call creates a new KLoggerImpl; instances are not cached here.
    return KLoggerImpl(tag)
}
