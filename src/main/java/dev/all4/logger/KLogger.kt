package dev.all4.logger

import dev.all4.logger.core.LogLevel
import dev.all4.logger.formatter.AttributeSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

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

/**
 * Starts a LogBuilder for this logger's tag with a single attribute.
 *
 * @param key The attribute key
 * @param value The attribute value
 * @return LogBuilder for method chaining
 */
fun KLogger.attr(key: String, value: Any?): LogBuilder {
    // Nothing is logged here; the builder only collects attributes until a level call is made on
    // it.
    return LogBuilder(tag).attr(key, value)
}

/**
 * Starts a LogBuilder for this logger's tag with the given attributes.
 *
 * @param map Map of key-value pairs to add as attributes
 * @return LogBuilder for method chaining
 */
fun KLogger.attr(map: Map<String, Any>): LogBuilder {
    // Map values are non-null Any, unlike the single-key overload, which accepts null.
    return LogBuilder(tag).attr(map)
}

/**
 * Starts a LogBuilder for this logger's tag with structured data attached.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.schema(sensor)
 *     .v { "Sensor reading" }
 * ```
 *
 * @param data The data to serialize
 * @return LogBuilder for method chaining
 */
inline fun <reified T : Any> KLogger.schema(data: T): LogBuilder {
    val builder = LogBuilder(tag)
    // T is the static type at the call site, not the runtime class of data, so a value passed as
    // Any or as an interface is keyed by that declared type. Local and anonymous classes have no
    // simple name and fall back to "unknown_schema".
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    // A fresh LogBuilder can have a null attributes map; it is created here so the write below can
    // use !!.
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        // The serializer is looked up from the reified T, not from the runtime class, so a
        // subclass instance is encoded with the declared type's serializer, and a type with no
        // serializer throws here.
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        // The fallback stores toString() as a JSON string, so readers of this attribute can get
        // either an object or a plain string under the same key.
        JsonPrimitive(data.toString())
    }
    // Only the schema attribute is set; nothing is logged until a level call is made on the
    // returned builder.
    return builder
}

/**
 * Convenience extension on KLogger for verbose level logging with deferred message evaluation.
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.v(crossinline message: (LogBuilder) -> String) {
    // Returning before the builder exists means a disabled level costs no allocation, no lambda
    // call and no serialization.
    if (!Logger.isEnabled(LogLevel.VERBOSE)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.VERBOSE
    if (Logger.isEnabled(level)) {
        // The lambda runs before attributes and cause are read, so anything it sets on the builder
        // is included in this entry. Moving the reads above this call would drop those values.
        val msg = message(builder)
        // An absent or empty map still yields an empty JsonObject, so logWithData always receives
        // an object, never null.
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        // The cause is interpolated after a newline, which uses its toString(): class name and
        // message, without the stack trace. With no cause the message is logged unchanged.
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        // builder.tag is logged, which is this logger's tag as passed to LogBuilder.
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for verbose level logging with attributes and deferred message evaluation.
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.v(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.VERBOSE)) return
    // Caller attributes are placed on the builder before the lambda runs, so the lambda can read
    // or add to them.
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.VERBOSE
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        // This local attrs shadows the parameter; from here on it is the serialized JSON, not the
        // caller's map.
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for verbose level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.v("Sensor reading", sensor)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.v(message: String, data: T) {
    // The level check comes before serialization so a disabled level never encodes data.
    if (!Logger.isEnabled(LogLevel.VERBOSE)) return
    val builder = LogBuilder(tag)
    // Keyed and encoded the same way as schema(): snake_case name of T, with "unknown_schema" when
    // T has no simple name.
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        // A failure here falls back to data.toString() instead of aborting the log call.
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.VERBOSE
    if (Logger.isEnabled(level)) {
        // The message is a String, so the caller has already built it even when this level is
        // disabled; only the data serialization is skipped by the early return.
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for verbose level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.v(sensor) { "Sensor reading" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.v(data: T, crossinline message: (LogBuilder) -> String) {
    // Checked before the schema work so a disabled level neither encodes data nor calls the
    // lambda.
    if (!Logger.isEnabled(LogLevel.VERBOSE)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    // The schema attribute is already on the builder when the lambda runs, so the lambda sees it
    // alongside anything it adds.
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.VERBOSE
    if (Logger.isEnabled(level)) {
        // Anything the lambda sets on the builder is read below, after it returns.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for debug level logging with deferred message evaluation.
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.d(crossinline message: (LogBuilder) -> String) {
    // Returning early skips building the message, the builder and serialization when debug is
    // disabled.
    if (!Logger.isEnabled(LogLevel.DEBUG)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.DEBUG
    if (Logger.isEnabled(level)) {
        // The lambda runs first so attributes or a cause it sets are included below.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for debug level logging with attributes and deferred message evaluation.
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.d(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.DEBUG)) return
    // Caller attributes are on the builder before the lambda runs.
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.DEBUG
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        // This local attrs shadows the parameter and holds serialized JSON.
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for debug level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.d("Sensor reading", sensor)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.d(message: String, data: T) {
    // Checked before the schema is encoded so a disabled level costs no serialization.
    if (!Logger.isEnabled(LogLevel.DEBUG)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.DEBUG
    if (Logger.isEnabled(level)) {
        // The String message was built by the caller even when debug is disabled.
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for debug level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.d(sensor) { "Sensor reading" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.d(data: T, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.DEBUG)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    // The schema attribute is written before the lambda runs and is visible to it.
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.DEBUG
    if (Logger.isEnabled(level)) {
        // Values the lambda sets on the builder are read after it returns.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with deferred message evaluation.
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.i(crossinline message: (LogBuilder) -> String) {
    // Returning early skips the lambda and serialization when info is disabled.
    if (!Logger.isEnabled(LogLevel.INFO)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        // The lambda runs before attributes and cause are read, so its additions are logged.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with deferred message evaluation.
 * This is an alias for i().
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.info(crossinline message: (LogBuilder) -> String) {
    // Same body as i(); the two must be kept in step so both names log identically.
    if (!Logger.isEnabled(LogLevel.INFO)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with attributes and deferred message evaluation.
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.i(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.INFO)) return
    // Caller attributes are set before the lambda runs.
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with attributes and deferred message evaluation.
 * This is an alias for i().
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.info(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.INFO)) return
    // Same body as i(attrs); keep the two in step.
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.i("Sensor reading", sensor)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.i(message: String, data: T) {
    // Checked before the schema is encoded so a disabled level costs no serialization.
    if (!Logger.isEnabled(LogLevel.INFO)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        // The String message was already built by the caller even when info is disabled.
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.info("Sensor reading", sensor)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.info(message: String, data: T) {
    // Same body as i(message, data); keep the two in step.
    if (!Logger.isEnabled(LogLevel.INFO)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.i(sensor) { "Sensor reading" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.i(data: T, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.INFO)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    // The schema attribute is on the builder before the lambda runs.
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        // Anything the lambda sets on the builder is read after it returns.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for info level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.info(sensor) { "Sensor reading" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.info(data: T, crossinline message: (LogBuilder) -> String) {
    // Same body as i(data, message); keep the two in step.
    if (!Logger.isEnabled(LogLevel.INFO)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.INFO
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with deferred message evaluation.
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.w(crossinline message: (LogBuilder) -> String) {
    // Returning early skips the lambda and serialization when warn is disabled.
    if (!Logger.isEnabled(LogLevel.WARN)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        // The lambda runs before attributes and cause are read, so its additions are logged.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with deferred message evaluation.
 * This is an alias for w().
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.warn(crossinline message: (LogBuilder) -> String) {
    // Same body as w(); keep the two in step.
    if (!Logger.isEnabled(LogLevel.WARN)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with attributes and deferred message evaluation.
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.w(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.WARN)) return
    // Caller attributes are set before the lambda runs.
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with attributes and deferred message evaluation.
 * This is an alias for w().
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.warn(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.WARN)) return
    // Same body as w(attrs); keep the two in step.
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.w("Sensor warning", sensor)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.w(message: String, data: T) {
    // Checked before the schema is encoded so a disabled level costs no serialization.
    if (!Logger.isEnabled(LogLevel.WARN)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        // The String message was already built by the caller even when warn is disabled.
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.warn("Sensor warning", sensor)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.warn(message: String, data: T) {
    // Same body as w(message, data); keep the two in step.
    if (!Logger.isEnabled(LogLevel.WARN)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.w(sensor) { "Sensor warning" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.w(data: T, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.WARN)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    // The schema attribute is on the builder before the lambda runs.
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        // Anything the lambda sets on the builder is read after it returns.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for warn level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class SensorData(val temperature: Double, val isActive: Boolean)
 *
 * val sensor = SensorData(temperature = 72.5, isActive = true)
 * logger.warn(sensor) { "Sensor warning" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.warn(data: T, crossinline message: (LogBuilder) -> String) {
    // Same body as w(data, message); keep the two in step.
    if (!Logger.isEnabled(LogLevel.WARN)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.WARN
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with deferred message evaluation.
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.e(crossinline message: (LogBuilder) -> String) {
    // Returning early skips the lambda and serialization when error is disabled.
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        // The lambda runs before attributes and cause are read, so its additions are logged.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with deferred message evaluation.
 * This is an alias for e().
 *
 * @param message Factory function that returns the log message
 */
inline fun KLogger.error(crossinline message: (LogBuilder) -> String) {
    // Same body as e(); keep the two in step.
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    val builder = LogBuilder(tag)
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with attributes and deferred message evaluation.
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.e(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    // Caller attributes are set before the lambda runs.
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with attributes and deferred message evaluation.
 * This is an alias for e().
 *
 * @param attrs Map of key-value pairs to add as attributes
 * @param message Factory function that returns the log message
 */
inline fun KLogger.error(attrs: Map<String, Any>, crossinline message: (LogBuilder) -> String) {
    // Same body as e(attrs); keep the two in step.
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    val builder = LogBuilder(tag).attr(attrs)
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with throwable and deferred message evaluation.
 *
 * @param throwable The throwable to include with this error
 * @param message Factory function that returns the log message
 */
inline fun KLogger.e(throwable: Throwable, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    // The cause is set before the lambda runs, so the lambda sees it on the builder and whatever
    // the builder holds afterwards is what gets appended.
    val builder = LogBuilder(tag).withCause(throwable)
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        // logWithData receives no Throwable, only the cause's toString() text appended to the
        // message, so the stack trace of throwable does not reach it.
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with throwable and deferred message evaluation.
 * This is an alias for e().
 *
 * @param throwable The throwable to include with this error
 * @param message Factory function that returns the log message
 */
inline fun KLogger.error(throwable: Throwable, crossinline message: (LogBuilder) -> String) {
    // Same body as e(throwable); keep the two in step.
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    // The cause is set before the lambda runs, and only its toString() text is logged.
    val builder = LogBuilder(tag).withCause(throwable)
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class ErrorInfo(val code: Int, val message: String)
 *
 * val error = ErrorInfo(code = 500, message = "Internal error")
 * logger.e("Error occurred", error)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.e(message: String, data: T) {
    // Checked before the schema is encoded so a disabled level costs no serialization.
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        // The String message was already built by the caller even when error is disabled.
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with structured data support.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class ErrorInfo(val code: Int, val message: String)
 *
 * val error = ErrorInfo(code = 500, message = "Internal error")
 * logger.error("Error occurred", error)
 * ```
 *
 * @param message The log message
 * @param data The data to serialize
 */
inline fun <reified T : Any> KLogger.error(message: String, data: T) {
    // Same body as e(message, data); keep the two in step.
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        val msg = message
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class ErrorInfo(val code: Int, val message: String)
 *
 * val error = ErrorInfo(code = 500, message = "Internal error")
 * logger.e(error) { "Error occurred" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.e(data: T, crossinline message: (LogBuilder) -> String) {
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    // The schema attribute is on the builder before the lambda runs.
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        // Anything the lambda sets on the builder is read after it returns.
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}

/**
 * Convenience extension on KLogger for error level logging with structured data support and deferred message.
 *
 * The attribute key is the snake_case simple name of T; the value is the data serialized to JSON,
 * or its string form if serialization fails.
 *
 * Example:
 * ```
 * data class ErrorInfo(val code: Int, val message: String)
 *
 * val error = ErrorInfo(code = 500, message = "Internal error")
 * logger.error(error) { "Error occurred" }
 * ```
 *
 * @param data The data to serialize
 * @param message Factory function that returns the log message
 */
inline fun <reified T : Any> KLogger.error(data: T, crossinline message: (LogBuilder) -> String) {
    // Same body as e(data, message); keep the two in step.
    if (!Logger.isEnabled(LogLevel.ERROR)) return
    val builder = LogBuilder(tag)
    val schemaName = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
    if (builder.attributes == null) {
        builder.attributes = mutableMapOf()
    }
    builder.attributes!![schemaName] = try {
        AttributeSerializer.json.encodeToJsonElement(data)
    } catch (e: Throwable) {
        JsonPrimitive(data.toString())
    }
    val level = LogLevel.ERROR
    if (Logger.isEnabled(level)) {
        val msg = message(builder)
        val attrs = if (builder.attributes != null && builder.attributes!!.isNotEmpty()) {
            AttributeSerializer.serializeMapToJson(builder.attributes!!)
        } else {
            JsonObject(emptyMap())
        }
        val fullMsg = builder.cause?.let { "$msg\n$it" } ?: msg
        Logger.logWithData(level, builder.tag, fullMsg, attrs)
    }
}
