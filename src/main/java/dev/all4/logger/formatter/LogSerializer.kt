package dev.all4.logger.formatter

/**
 * Helpers for serializing structured log payloads.
 */
public class LogSerializer {

    public fun serializeErrorProperties(error: Throwable): ErrorProperties {
        // Origin fields come from the top frame only. An empty stack trace yields "Unknown" fields
        // and line -1.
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
