package dev.all4.logger.formatter

import kotlinx.serialization.Serializable

/**
 * Structured error details extracted from a Throwable.
 */
@Serializable
public data class ErrorProperties(
    public val cause: String,
    public val stackTrace: String,
    public val message: String,
    public val kind: String,
    public val originClass: String,
    public val originMethod: String,
    public val originFile: String,
    public val originLine: Int,
)
