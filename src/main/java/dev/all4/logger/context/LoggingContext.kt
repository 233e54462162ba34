package dev.all4.logger.context

import java.util.concurrent.ConcurrentHashMap

/**
 * Global logging context: one process-wide map, shared by all threads. Logger.log nests its
 * entries under "context" in every entry.
 */
public object LoggingContext {
    private val values = ConcurrentHashMap<String, String>()

    public fun get(key: String): String? = values[key]

    public fun put(key: String, value: String) {
        values[key] = value
    }

    public fun remove(key: String) {
        values.remove(key)
    }

    /** A copy, so later changes don't reach a caller that holds it. */
    public fun getAll(): Map<String, String> = values.toMap()
}
