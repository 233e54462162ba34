/*
 * Provides one process-wide logging facade that filters by level, turns call attributes into JSON,
 * adds the shared LoggingContext values, formats the entry and hands it to LogOutput. Every
 * overload ends in the private log: plain string overloads call it directly, map overloads go
 * through logWithAttrs, and the inline lambda and schema overloads go through logWithData. The
 * mutable config and formatter are shared by all callers and are always replaced together, so the
 * formatter never formats with a config that is out of date. The lambda and schema overloads check
 * the level first, so their builder work, message lambda and serialization are skipped for
 * filtered levels.
 */
package dev.all4.logger

import dev.all4.logger.config.LoggerConfig
import dev.all4.logger.context.LoggingContext
import dev.all4.logger.core.LogEntry
import dev.all4.logger.core.LogLevel
import dev.all4.logger.core.LogMode
import dev.all4.logger.core.LoggerView
import dev.all4.logger.formatter.AttributeSerializer
import dev.all4.logger.formatter.LogFormatter
import dev.all4.logger.formatter.serializeErrorProperties
import dev.all4.logger.output.ConsoleDetector
import dev.all4.logger.output.LogOutput
import dev.all4.logger.output.LogSink
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * Being an object, it has a single instance, so a call to configure or setMinLevel changes
 * filtering and formatting for every caller in the process from the next call on.
 */
object Logger {
    /**
     * Read on every call by isEnabled and captured by the formatter when it is built; it starts as
     * the DEV preset until configure or setMinLevel replaces it.
     */
    private var config: LoggerConfig = LoggerConfig.DEV

    /** Whether ANSI colors are available in the console. */
    private val useColors: Boolean = ConsoleDetector.supportsAnsiColors()

    /**
     * The formatter keeps the config it was built with, so any code that assigns config must also
     * rebuild this, as both configuration methods do.
     */
    private var formatter: LogFormatter = LogFormatter(config, useColors)

    // ===== Configuration =====

    fun setMinLevel(level: LogLevel) {
        // copy keeps every other setting and changes only the threshold; with minLevel WARN, a
        // later Logger.d call is dropped by isEnabled before any work is done.
        config = config.copy(minLevel = level)
        formatter = LogFormatter(config, useColors) // Recreate to respect new config
    }

    /**
     * Replaces the whole config, so a threshold set earlier through setMinLevel is lost unless
     * newConfig carries it.
     */
    fun configure(newConfig: LoggerConfig) {
        config = newConfig
        formatter = LogFormatter(config, useColors) // Recreate to respect new config
    }

    // ===== Sink Management (for extensibility) =====

    /**
     * Add a custom log sink for collecting logs.
     */
    fun addSink(sink: LogSink) {
        // Logger keeps no sink list of its own; sinks are registered with LogOutput, which
        // receives every printed entry, and configure leaves them as they are.
        LogOutput.addSink(sink)
    }

    /**
     * Remove a previously added sink.
     */
    fun removeSink(sink: LogSink) {
        LogOutput.removeSink(sink)
    }

    /**
     * Remove all sinks.
     */
    fun resetSinks() {
        LogOutput.resetSinks()
    }

    // ===== Simple Logging (String) =====

    fun v(tag: String, message: String) = log(LogLevel.VERBOSE, tag, message)
    /**
     * The plain string overloads build no builder and serialize nothing; the level check happens
     * inside log, and the message string is already built by the caller.
     */
    fun d(tag: String, message: String) = log(LogLevel.DEBUG, tag, message)
    fun i(tag: String, message: String) = log(LogLevel.INFO, tag, message)
    fun w(tag: String, message: String) = log(LogLevel.WARN, tag, message)
    fun e(tag: String, message: String) = log(LogLevel.ERROR, tag, message)

    // ===== Builder Logging (Lazy Evaluation) =====

    /**
     * Log with builder pattern for lazy evaluation and attribute injection.
     */
    inline fun v(tag: String, message: LogBuilder.() -> String) {
        // Returning here before the builder exists is what makes these overloads lazy: for a
        // filtered level the lambda never runs and nothing is serialized.
        if (!isEnabled(LogLevel.VERBOSE)) return
        val builder = LogBuilder(tag)
        val msg = message(builder)
        // A null or empty attribute map becomes an empty JsonObject rather than null, so log
        // always receives an object here, and with context present that object merges to just the
        // context entry.
        val attrsJson =
            builder.attributes
                ?.takeIf { it.isNotEmpty() }
                ?.let { AttributeSerializer.serializeMapToJson(it) }
                ?: JsonObject(emptyMap())

        // The throwable is appended through its toString on a new line, so a cause of
        // IOException("boom") after "fetch failed" gives "fetch failed\njava.io.IOException:
        // boom", which contains no stack trace.
        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            // The inline body calls logWithData instead of log because a public inline function
            // may only reach public or @PublishedApi members, and log is private.
            logWithData(LogLevel.VERBOSE, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.VERBOSE, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The DEBUG lambda overload has the same steps as the VERBOSE one: check the level, run the
     * lambda on a fresh builder, serialize its attributes, then append the cause if one is set.
     */
    inline fun d(tag: String, message: LogBuilder.() -> String) {
        if (!isEnabled(LogLevel.DEBUG)) return
        val builder = LogBuilder(tag)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.DEBUG, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.DEBUG, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The INFO lambda overload follows the same steps at INFO.
     */
    inline fun i(tag: String, message: LogBuilder.() -> String) {
        if (!isEnabled(LogLevel.INFO)) return
        val builder = LogBuilder(tag)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.INFO, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.INFO, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The WARN lambda overload follows the same steps at WARN.
     */
    inline fun w(tag: String, message: LogBuilder.() -> String) {
        if (!isEnabled(LogLevel.WARN)) return
        val builder = LogBuilder(tag)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.WARN, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.WARN, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The ERROR lambda overload has no throwable argument, so the cause text is appended only if
     * the lambda sets a cause on the builder.
     */
    inline fun e(tag: String, message: LogBuilder.() -> String) {
        if (!isEnabled(LogLevel.ERROR)) return
        val builder = LogBuilder(tag)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.ERROR, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.ERROR, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The throwable is joined onto the message eagerly, before log checks the level, so the string
     * is built even when ERROR entries are filtered out.
     */
    fun e(
        tag: String,
        message: String,
        throwable: Throwable,
    ) {
        log(LogLevel.ERROR, tag, "$message\n$throwable")
    }

    /**
     * The cause is set through withCause before the lambda runs, so the lambda can already see it
     * on the builder, and the throwable's text is appended after the message.
     */
    inline fun e(
        tag: String,
        throwable: Throwable,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.ERROR)) return
        val builder = LogBuilder(tag).withCause(throwable)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.ERROR, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.ERROR, builder.tag, msg, attrsJson)
        }
    }

    // ===== Map Overloads (for typed logging) =====

    /**
     * Log with a Map attribute bag.
     *
     * Example:
     * ```kotlin
     * data class Error(val code: Int, val message: String)
     * Logger.e("api", "Request failed", mapOf("error" to Error(500, "Server error")))
     * ```
     */
    fun v(
        tag: String,
        message: String,
        attrs: Map<String, Any?>,
    ) = logWithAttrs(LogLevel.VERBOSE, tag, message, attrs)

    /**
     * These map overloads take non-null values (Map<String, Any>), while the eager map overloads
     * accept Map<String, Any?>.
     */
    inline fun v(
        tag: String,
        attrs: Map<String, Any>,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.VERBOSE)) return
        // The given map is loaded into the builder before the lambda runs, so attributes added by
        // the lambda join these keys under "data".
        val builder = LogBuilder(tag).attr(attrs)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.VERBOSE, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.VERBOSE, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The eager map overloads go through logWithAttrs, which nests the map under "data" and has a
     * fallback for serialization failures; the lambda map overloads have no such fallback.
     */
    fun d(
        tag: String,
        message: String,
        attrs: Map<String, Any?>,
    ) = logWithAttrs(LogLevel.DEBUG, tag, message, attrs)

    /**
     * The map is loaded into the builder before the level-gated lambda runs, as in the VERBOSE
     * version.
     */
    inline fun d(
        tag: String,
        attrs: Map<String, Any>,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.DEBUG)) return
        val builder = LogBuilder(tag).attr(attrs)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.DEBUG, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.DEBUG, builder.tag, msg, attrsJson)
        }
    }

    /**
     * Same as the DEBUG map overload, at INFO.
     */
    fun i(
        tag: String,
        message: String,
        attrs: Map<String, Any?>,
    ) = logWithAttrs(LogLevel.INFO, tag, message, attrs)

    inline fun i(
        tag: String,
        attrs: Map<String, Any>,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.INFO)) return
        val builder = LogBuilder(tag).attr(attrs)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.INFO, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.INFO, builder.tag, msg, attrsJson)
        }
    }

    /**
     * Same as the DEBUG map overload, at WARN.
     */
    fun w(
        tag: String,
        message: String,
        attrs: Map<String, Any?>,
    ) = logWithAttrs(LogLevel.WARN, tag, message, attrs)

    inline fun w(
        tag: String,
        attrs: Map<String, Any>,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.WARN)) return
        val builder = LogBuilder(tag).attr(attrs)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.WARN, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.WARN, builder.tag, msg, attrsJson)
        }
    }

    /**
     * Same as the DEBUG map overload, at ERROR.
     */
    fun e(
        tag: String,
        message: String,
        attrs: Map<String, Any?>,
    ) = logWithAttrs(LogLevel.ERROR, tag, message, attrs)

    inline fun e(
        tag: String,
        attrs: Map<String, Any>,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.ERROR)) return
        val builder = LogBuilder(tag).attr(attrs)
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) }
            ?: JsonObject(emptyMap())

        if (builder.cause != null) {
            val messageWithCause = "$msg\n${builder.cause}"
            logWithData(LogLevel.ERROR, builder.tag, messageWithCause, attrsJson)
        } else {
            logWithData(LogLevel.ERROR, builder.tag, msg, attrsJson)
        }
    }

    // ===== Schema Overloads (cross-platform type-safe logging) =====

    /**
     * Log with a schema object (kotlinx.serialization) as attributes.
     * The schema is serialized via kotlinx.serialization (cross-platform) and merged into attrs.
     * Schema key name is derived from `T::class.simpleName` converted to snake_case.
     *
     * Example:
     * ```kotlin
     * @Serializable
     * data class ArtworkParsed(val id: String, val title: String)
     *
     * Logger.d("API", "Parsed GraphQL artwork", ArtworkParsed(id = "123", title = "Test"))
     * // Logs: attrs = {"artwork_parsed": {"id": "123", "title": "Test"}}
     * ```
     */
    inline fun <reified T : Any> v(
        tag: String,
        message: String,
        data: T,
    ) {
        if (!isEnabled(LogLevel.VERBOSE)) return
        val builder = LogBuilder(tag)
        // T is the static type at the call site, so a value passed through a supertype variable is
        // named and serialized as that supertype; a class without a simple name, such as an
        // anonymous object, gets the key "unknown_schema".
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        // A fresh builder may have no map yet, so one is created here so that the !! assignment
        // below has a map to write into.
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        // serializer<T>() throws for a type with no serializer, for example a class not marked
        // @Serializable; in that case the entry becomes the value's toString text as a JSON
        // string, and the log call still goes ahead.
        val schemaJson =
            runCatching {
                // The serializer is looked up in AttributeSerializer's own Json instance, so
                // serializers registered in its serializersModule take part in this lookup.
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        // The value stored is already a JsonElement, so serializeMapToJson receives a mix of raw
        // values and prebuilt JSON in one map.
        builder.attributes!![schemaKey] = schemaJson
        // The map always holds the schema entry at this point, so the empty-object fallback is
        // never used in these schema overloads.
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.VERBOSE, builder.tag, "$message\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.VERBOSE, builder.tag, message, attrsJson)
        }
    }

    /**
     * In the lambda variant the schema entry is written before the lambda runs, so the lambda
     * already sees it in builder.attributes and can add entries next to it.
     */
    inline fun <reified T : Any> v(
        tag: String,
        data: T,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.VERBOSE)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.VERBOSE, builder.tag, "$msg\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.VERBOSE, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The message text is given eagerly, but serialization of data happens only after the level
     * check passes.
     */
    inline fun <reified T : Any> d(
        tag: String,
        message: String,
        data: T,
    ) {
        if (!isEnabled(LogLevel.DEBUG)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.DEBUG, builder.tag, "$message\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.DEBUG, builder.tag, message, attrsJson)
        }
    }

    /**
     * The DEBUG schema overload with a lambda follows the same order as the VERBOSE one: level
     * check, schema entry, lambda, then serialization of the whole map.
     */
    inline fun <reified T : Any> d(
        tag: String,
        data: T,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.DEBUG)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.DEBUG, builder.tag, "$msg\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.DEBUG, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The INFO schema overloads repeat the VERBOSE steps at INFO.
     */
    inline fun <reified T : Any> i(
        tag: String,
        message: String,
        data: T,
    ) {
        if (!isEnabled(LogLevel.INFO)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.INFO, builder.tag, "$message\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.INFO, builder.tag, message, attrsJson)
        }
    }

    inline fun <reified T : Any> i(
        tag: String,
        data: T,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.INFO)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.INFO, builder.tag, "$msg\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.INFO, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The WARN schema overloads repeat the VERBOSE steps at WARN.
     */
    inline fun <reified T : Any> w(
        tag: String,
        message: String,
        data: T,
    ) {
        if (!isEnabled(LogLevel.WARN)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.WARN, builder.tag, "$message\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.WARN, builder.tag, message, attrsJson)
        }
    }

    inline fun <reified T : Any> w(
        tag: String,
        data: T,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.WARN)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.WARN, builder.tag, "$msg\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.WARN, builder.tag, msg, attrsJson)
        }
    }

    /**
     * The ERROR schema overloads take no throwable, so cause text appears only if something sets
     * it on the builder.
     */
    inline fun <reified T : Any> e(
        tag: String,
        message: String,
        data: T,
    ) {
        if (!isEnabled(LogLevel.ERROR)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.ERROR, builder.tag, "$message\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.ERROR, builder.tag, message, attrsJson)
        }
    }

    inline fun <reified T : Any> e(
        tag: String,
        data: T,
        message: LogBuilder.() -> String,
    ) {
        if (!isEnabled(LogLevel.ERROR)) return
        val builder = LogBuilder(tag)
        val schemaKey = T::class.simpleName?.toSnakeCase() ?: "unknown_schema"
        if (builder.attributes == null) builder.attributes = LinkedHashMap()
        val schemaJson =
            runCatching {
                val json = AttributeSerializer.json
                json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
            }.getOrElse { JsonPrimitive(data.toString()) }
        builder.attributes!![schemaKey] = schemaJson
        val msg = message(builder)
        val attrsJson = builder.attributes?.takeIf { it.isNotEmpty() }?.let { AttributeSerializer.serializeMapToJson(it) } ?: JsonObject(emptyMap())
        if (builder.cause != null) {
            logWithData(LogLevel.ERROR, builder.tag, "$msg\n${builder.cause}", attrsJson)
        } else {
            logWithData(LogLevel.ERROR, builder.tag, msg, attrsJson)
        }
    }

    // ===== Tag Creation =====

    fun tag(tag: String): LogBuilder = LogBuilder(tag)

    /**
     * Helper to inject Map<String, Any?> as JSON attributes.
     * If serialization fails, logs the failure as an error and then logs the message with the map's text.
     */
    private fun logWithAttrs(
        level: LogLevel,
        tag: String,
        message: String,
        attrs: Map<String, Any?>,
    ) {
        // Checking before wrapping and serializing the map means filtered calls pay no
        // serialization cost.
        if (!isEnabled(level)) return

        // runCatching also wraps the inner log call, so an exception raised while formatting or
        // printing goes into the same fallback path as a serialization failure.
        runCatching {
            // Map attributes are nested under "data": mapOf("code" to 500) logs as
            // {"data":{"code":500}}, as in the lazy builder overloads that take a map.
            val data = mapOf("data" to attrs)
            val jsonAttrs = AttributeSerializer.serializeMapToJson(data)
            log(level, tag, message, jsonAttrs)
        }.onFailure { error ->
            log(LogLevel.ERROR, tag, "serialization.failed: ${error.message}", error.serializeErrorProperties())
            // The fallback passes the map's toString as a JSON string: mapOf("code" to 500)
            // becomes "{code=500}", and with context set, log stores it as
            // {"context":{...},"payload":"{code=500}"}.
            log(level, tag, message, JsonPrimitive(attrs.toString()))
        }
    }

    /**
     * Internal helper to log an entry with a pre-serialized JSON `data` value.
     */
    @PublishedApi
    internal fun logWithData(
        level: LogLevel,
        tag: String,
        message: String,
        attrs: JsonElement,
    ) = log(level, tag, message, attrs)

    /**
     * Whether entries at [level] pass the configured minimum level.
     */
    @PublishedApi
    internal fun isEnabled(level: LogLevel): Boolean = level.level >= config.minLevel.level

    /**
     * Core logging function. Formats the entry and outputs it via LogOutput.
     *
     * @param level Log level for filtering (Verbose vs Error, etc.)
     * @param tag Category for organizing logs
     * @param message Log message
     * @param attrs JSON value (object preferred).
     */
    private fun log(
        level: LogLevel,
        tag: String,
        message: String,
        attrs: JsonElement? = null,
    ) {
        // isEnabled compares the numeric level values with >=, so with minLevel INFO an INFO entry
        // passes and a DEBUG entry is dropped; for the string overloads this is the only check,
        // while for other paths it repeats a check made earlier.
        if (!isEnabled(level)) return

        // Merge global LoggingContext attrs with call-specific attrs
        // Context attrs appear nested under "context" field; call attrs stay top-level
        val context = LoggingContext.getAll()
        // Context entries are read on every call, so values added or removed in LoggingContext
        // show up in the next entry without any reconfiguration.
        val mergedAttrs: JsonElement? =
            when {
                // No context: use original call attrs
                context.isEmpty() -> {
                    // For the plain string overloads attrs is null here, so with no context the
                    // entry carries no attributes at all.
                    attrs
                }

                else -> {
                    // Serialize context map to JsonObject under "context" key
                    val contextJson = AttributeSerializer.serializeMapToJson(context)
                    // Map plus puts the right side's keys last and lets them win, so a call
                    // attribute literally named "context" replaces the whole context object;
                    // context {"user":"u1"} with attrs {"data":{"code":500}} gives
                    // {"context":{"user":"u1"},"data":{"code":500}}.
                    val contextWrapped = JsonObject(mapOf("context" to contextJson))
                    if (attrs == null) {
                        // Only context, no call-specific attrs
                        contextWrapped
                    } else if (attrs is JsonObject) {
                        // Merge context with call-specific attrs (call-specific takes precedence)
                        JsonObject(contextWrapped + attrs)
                    } else {
                        // Non-object attrs (JsonArray or primitive).
                        // Wrap the payload so we can keep `context` without losing the payload.
                        JsonObject(contextWrapped + mapOf("payload" to attrs))
                    }
                }
            }

        // The entry holds the merged attributes, so the formatter and the sinks see the context
        // values as part of the attributes and have no separate context field.
        val entry = LogEntry(level, tag, message, mergedAttrs)

        // Delegate formatting
        val output = formatter.format(entry)

        // Output via LogOutput
        LogOutput.print(output, level, tag)
    }

    // ===== Noisy View =====

    /**
     * Returns a view in noisy mode.
     */
    fun noisy(): LoggerView = LoggerView(isNoisy = true)

    // ===== Normal View =====

    /**
     * Returns a view in normal (non-noisy) mode.
     */
    fun normal(): LoggerView = LoggerView(isNoisy = false)

    /**
     * Get a view configured with the given [LogMode].
     */
    operator fun get(mode: LogMode): LoggerView = LoggerView(isNoisy = mode == LogMode.Noisy)

    /**
     * Get a view by mode prefix operators.
     */
    operator fun unaryPlus(): LoggerView = LoggerView(isNoisy = true)

    /**
     * Each mode accessor builds a new LoggerView: noisy(), get(LogMode.Noisy) and +Logger give a
     * noisy view, while normal(), -Logger and get with any other mode give a normal one.
     */
    operator fun unaryMinus(): LoggerView = LoggerView(isNoisy = false)
}
