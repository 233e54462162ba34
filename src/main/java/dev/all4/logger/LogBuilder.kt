package dev.all4.logger

import dev.all4.logger.core.LogLevel
import dev.all4.logger.formatter.AttributeSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * Builder for log messages with attributes.
 *
 * Provides a fluent API for building logs with key-value attributes.
 * Attributes added through attr() are stored under the "data" namespace to prevent overwriting.
 */
class LogBuilder(@PublishedApi internal val tag: String) {
    /**
     * Stays null until the first attr() or schema() call, so builders without attributes allocate
     * no map.
     */
    @PublishedApi
    internal var attributes: MutableMap<String, Any?>? = null
    var cause: Throwable? = null

    /**
     * Add a single attribute for structured logging (namespaced under "data").
     *
     * @param key Attribute key
     * @param value Attribute value
     * @return LogBuilder for chaining
     */
    fun attr(key: String, value: Any?): LogBuilder = apply {
        if (attributes == null) {
            attributes = mutableMapOf()
        }
        // Namespace all attributes under "data" to prevent overwriting. A schema of a class named
        // Data that was stored there first moves to "data_schema".
        (attributes!!["data"] as? JsonElement)?.let { attributes!!["data_schema"] = attributes!!.remove("data") }
        val dataMap = attributes!!.getOrPut("data") { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        // A repeated key replaces the earlier value.
        dataMap[key] = value
    }

    /**
     * Add several attributes at once (namespaced under "data").
     *
     * @param map Attributes to add
     * @return LogBuilder for chaining
     */
    fun attr(map: Map<String, Any?>): LogBuilder = apply {
        if (attributes == null) {
            attributes = mutableMapOf()
        }
        // Namespace all attributes under "data" to prevent overwriting. A schema of a class named
        // Data that was stored there first moves to "data_schema".
        (attributes!!["data"] as? JsonElement)?.let { attributes!!["data_schema"] = attributes!!.remove("data") }
        val dataMap = attributes!!.getOrPut("data") { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        // Keys already present are replaced by the values in map.
        dataMap.putAll(map)
    }

    /**
     * Attach an exception/throwable to this log entry.
     *
     * The exception is appended to the log message text.
     *
     * Should be called before the terminal operation (e(), w(), i(), etc.).
     *
     * @param cause Throwable to attach
     * @return LogBuilder for chaining
     */
    fun withCause(cause: Throwable): LogBuilder = apply {
        // Calling this again replaces the earlier cause.
        this.cause = cause
    }

    /**
     * Add a schema attribute.
     *
     * Attaches an object as an attribute, keyed by the snake_case name of its class.
     *
     * Serialization:
     * - kotlinx.serialization data classes → uses serializer
     * - Non-serializable objects → uses toString()
     *
     * @param data Instance to serialize
     * @return LogBuilder for chaining
     */
    inline fun <reified T : Any> schema(data: T): LogBuilder = apply {
        // simpleName is null for anonymous and local classes, which all share "unknown_schema".
        // A class named Data is keyed "data_schema", as "data" holds the attr() values.
        val schemaName = (T::class.simpleName?.toSnakeCase() ?: "unknown_schema")
            .let { if (it == "data") "data_schema" else it }
        if (attributes == null) {
            attributes = mutableMapOf()
        }
        val json = AttributeSerializer.json
        // Any failure, such as T having no serializer, falls back to the instance's toString() as
        // a JSON string.
        val serialized: JsonElement = try {
            json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
        } catch (_: Throwable) {
            JsonPrimitive(data.toString())
        }
        // Stored at the top level beside "data". A second schema of the same class replaces the
        // first.
        attributes!![schemaName] = serialized
    }

    /**
     * Emit log at VERBOSE level.
     *
     * @param message Lambda that produces the log message string
     */
    inline fun v(message: LogBuilder.() -> String) = log(LogLevel.VERBOSE, message)

    /**
     * Emit log at DEBUG level.
     *
     * @param message Lambda that produces the log message string
     */
    inline fun d(message: LogBuilder.() -> String) = log(LogLevel.DEBUG, message)

    /**
     * Emit log at INFO level.
     *
     * @param message Lambda that produces the log message string
     */
    inline fun i(message: LogBuilder.() -> String) = log(LogLevel.INFO, message)

    /**
     * Emit log at WARN level.
     *
     * @param message Lambda that produces the log message string
     */
    inline fun w(message: LogBuilder.() -> String) = log(LogLevel.WARN, message)

    /**
     * Emit log at ERROR level.
     *
     * @param message Lambda that produces the log message string
     */
    inline fun e(message: LogBuilder.() -> String) = log(LogLevel.ERROR, message)

    /**
     * Emit log at VERBOSE level (alternative to v).
     * @param message Lambda that produces the log message string
     */
    inline fun verbose(message: LogBuilder.() -> String) = log(LogLevel.VERBOSE, message)

    /**
     * Emit log at DEBUG level (alternative to d).
     * @param message Lambda that produces the log message string
     */
    inline fun debug(message: LogBuilder.() -> String) = log(LogLevel.DEBUG, message)

    /**
     * Emit log at INFO level (alternative to i).
     * @param message Lambda that produces the log message string
     */
    inline fun info(message: LogBuilder.() -> String) = log(LogLevel.INFO, message)

    /**
     * Emit log at WARN level (alternative to w).
     * @param message Lambda that produces the log message string
     */
    inline fun warn(message: LogBuilder.() -> String) = log(LogLevel.WARN, message)

    /**
     * Emit log at ERROR level (alternative to e).
     * @param message Lambda that produces the log message string
     */
    inline fun error(message: LogBuilder.() -> String) = log(LogLevel.ERROR, message)

    @PublishedApi
    internal inline fun log(level: LogLevel, message: LogBuilder.() -> String) {
        // Checked before the message lambda runs, so a disabled level never builds the string.
        if (!Logger.isEnabled(level)) return

        // The lambda receives this builder, so attributes it adds still go into this entry because
        // serialization happens after it runs.
        val msg = message(this)

        // A null or empty map gives an empty JsonObject without calling the serializer.
        val attrJson = if (attributes != null && attributes!!.isNotEmpty()) {
            // Use AttributeSerializer for centralized serialization logic
            AttributeSerializer.serializeMapToJson(attributes!!)
        } else {
            JsonObject(emptyMap())
        }

        if (cause != null) {
            // Appends the throwable's toString(), its class name and message, not its stack trace.
            Logger.logWithData(level, tag, msg + "\n$cause", attrJson)
        } else {
            Logger.logWithData(level, tag, msg, attrJson)
        }
    }
}

/**
 * Convert a PascalCase/camelCase string to snake_case.
 * Examples: "UserLogin" → "user_login", "OrderCreated" → "order_created"
 */
@PublishedApi
internal fun String.toSnakeCase(): String =
    this.foldIndexed(StringBuilder()) { index, acc, char ->
        if (char.isUpperCase()) {
            // An underscore goes in only after a lowercase letter, so "HTTPServer" becomes
            // "httpserver" and "V2Event" becomes "v2event".
            if (index > 0 && this[index - 1].isLowerCase()) acc.append('_')
            acc.append(char.lowercaseChar())
        } else {
            acc.append(char)
        }
    }.toString()
