/*
 * Turns a Throwable into an ErrorProperties record, then into a JsonElement through the shared
 * LoggerJson instance. A missing cause, message, class name or stack frame becomes a placeholder
 * string, and a missing line becomes -1.
 */
@file:JvmName("LogSerializerKt")

package dev.all4.logger.formatter

import dev.all4.logger.config.LoggerJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Helpers for serializing structured log payloads.
 */
public class LogSerializer {

    public fun serializeErrorProperties(error: Throwable): ErrorProperties {
        // The top stack frame supplies the origin fields. With an empty stack trace it is null,
        // and each origin field takes its fallback.
        val frame = error.stackTrace.firstOrNull()
        return ErrorProperties(
            cause = error.cause?.message ?: "No cause",
            stackTrace = error.stackTraceToString(),
            message = error.message ?: "No message",
            kind = error::class.simpleName ?: "Unknown",
            originClass = frame?.className ?: "Unknown",
            originMethod = frame?.methodName ?: "Unknown",
            originFile = frame?.fileName ?: "Unknown",
            originLine = frame?.lineNumber ?: -1,
        )
    }
}

public fun Throwable.serializeErrorProperties(): JsonElement {
    val json = LoggerJson.instance
    // A new LogSerializer is made on each call. It holds no state, so this only reuses the member
    // method.
    return json.encodeToJsonElement(LogSerializer().serializeErrorProperties(this))
}
