package dev.all4.logger.formatter

import dev.all4.logger.config.LoggerJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * Serializes attribute values to JSON.
 */
public object AttributeSerializer {

    /**
     * Shared JSON instance used for log output.
     */
    @PublishedApi
    internal val json: Json
        get() = LoggerJson.instance

    /**
     * Serializes a map of attributes to a JSON object.
     */
    public fun serializeMapToJson(attrs: Map<String, Any?>): JsonObject {
        // Keys are kept as they are and each value is converted recursively by toJsonElement.
        return JsonObject(attrs.mapValues { (_, value) -> toJsonElement(value) })
    }

    /**
     * Serializes a map of attributes to a JSON string.
     */
    @Deprecated(
        message = "Use serializeMapToJson",
        replaceWith = ReplaceWith("serializeMapToJson(attrs)")
    )
    public fun serializeMap(attrs: Map<String, Any?>): String {
        return serializeMapToJson(attrs).toString()
    }

    /**
     * Converts a value to a JsonElement.
     */
    public fun toJsonElement(value: Any?): JsonElement = when (value) {
        // Order matters. JsonObject is also a Map, so the JsonElement check must come first to
        // pass it through unchanged. Nested map keys are stringified, so two keys with the same
        // text collapse and the last one wins.
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Serializes an object to a JsonElement using kotlinx.serialization.
     * Falls back to toString() if serialization fails.
     */
    public inline fun <reified T> serialize(data: T): JsonElement {
        return try {
            // The serializer is resolved through the module so contextual registrations apply. A
            // failure in lookup or encoding falls back to the toString() text instead of throwing.
            json.encodeToJsonElement(json.serializersModule.serializer<T>(), data)
        } catch (_: Throwable) {
            JsonPrimitive(data.toString())
        }
    }

    /**
     * Serializes an object to a JSON string using kotlinx.serialization.
     * Falls back to toString() if serialization fails.
     */
    @Deprecated(
        message = "Use serialize",
        replaceWith = ReplaceWith("serialize(data).toString()")
    )
    public inline fun <reified T> serializeToString(data: T): String {
        return serialize(data).toString()
    }
}
