@file:JvmName("LogSerializerKt")

package dev.all4.logger.formatter

import dev.all4.logger.config.LoggerJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

public fun Throwable.serializeErrorProperties(): JsonElement {
    val json = LoggerJson.instance
    // Builds a fresh LogSerializer each call and encodes the result with the shared logger Json.
    return json.encodeToJsonElement(LogSerializer().serializeErrorProperties(this))
}
