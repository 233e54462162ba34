/*
 * Checks runLogging, which returns its block's value or, on an exception, logs an ERROR entry
 * "<action> failed: <message>" with the throwable. In that case it returns null or the given
 * default. CancellationException is rethrown without being logged. The second test checks that
 * TokenMasker replaces each kind of secret with "****".
 */
package dev.all4.logger.security

import dev.all4.logger.LogCapture
import dev.all4.logger.core.LogLevel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class SecurityTest : LogCapture() {

    @Test
    fun `runLogging returns the value, or logs the failure and returns null or the default`() {
        assertEquals(3, runLogging("Run", "adding") { 1 + 2 })
        assertNull(runLogging<Int>("Run", "loading") { throw IllegalStateException("gone") })
        assertEquals(7, runLogging("Run", "saving", 7) { throw IllegalArgumentException("full") })
        // The exception is rethrown in both forms and never logged, which is why only two ERROR
        // entries follow.
        assertFailsWith<CancellationException> { runLogging("Run", "waiting") { throw CancellationException("stop") } }
        assertFailsWith<CancellationException> { runLogging("Run", "waiting", 0) { throw CancellationException("stop") } }
        assertEquals(listOf(LogLevel.ERROR, LogLevel.ERROR), entries.map { it.first })
        assertEquals(
            listOf(": loading failed: gone", "java.lang.IllegalStateException: gone"),
            entries[0].second.lines().let { listOf(it[0].substringAfter("Run").trimStart(), it[1]) },
        )
        assertEquals("java.lang.IllegalArgumentException: full", entries[1].second.lines()[1])
    }

    @Test
    fun `each kind of token is masked and other text stays`() {
        assertEquals("Authorization: Bearer ****", TokenMasker.mask("Authorization: Bearer abc.def-123"))
        // For an "sk-" key, the first three characters after the prefix stay and only the rest is
        // masked.
        assertEquals("key sk-abc****", TokenMasker.mask("key sk-abc123xyz"))
        assertEquals("""{"apiKey": "****"}""", TokenMasker.mask("""{"apiKey": "k3y"}"""))
        assertEquals("TOKEN=****", TokenMasker.mask("TOKEN=t0k"))
        assertEquals("secret: ****", TokenMasker.mask("secret: s3cr3t"))
        assertEquals("password=****&user=bob", TokenMasker.mask("password=hunter2&user=bob"))
        // Values with symbols are masked up to the comma or closing parenthesis, and the text
        // after them is kept.
        assertEquals("secret: ****, Creds(password=****)", TokenMasker.mask("secret: a\$b%c, Creds(password=p@ss!w#rd)"))
        assertEquals("user bob logged in from 10.0.0.1", TokenMasker.mask("user bob logged in from 10.0.0.1"))
    }
}
