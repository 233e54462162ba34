/*
 * Covers the noisy and normal views of Logger and the LogGates switches that decide what happens
 * to noisy calls. A noisy call is logged at VERBOSE, with flags recording that it was noisy and
 * the level it asked for. When noisy output is allowed and the call passes sampling, it keeps its
 * own level instead. LogLevel's lookups are checked at the end.
 */
package dev.all4.logger.core

import dev.all4.logger.LogCapture
import dev.all4.logger.Logger
import kotlin.test.Test
import kotlin.test.assertEquals

class LoggerViewTest : LogCapture() {

    @Test
    fun `views log every form with the noisy flag and the original level`() {
        // Lowered to VERBOSE so that the demoted noisy entries show.
        Logger.setMinLevel(LogLevel.VERBOSE)
        Logger.noisy().warn("View") { "demoted" }
        assertEquals("""{"data":{"logger.noisy":true,"logger.original_level":"warn"}}""", lastAttrs)
        Logger.normal().e("View", IllegalStateException("x")) { "kept" }
        assertEquals("java.lang.IllegalStateException: x", entries.last().second.lines()[1])
        assertEquals("""{"data":{"logger.noisy":false,"logger.original_level":"error"}}""", lastAttrs)
        Logger[LogMode.Noisy].i("View") { "noisy" }
        Logger[LogMode.Normal].info("View", mapOf("k" to 1)) { "normal" }
        assertEquals("""{"data":{"k":1,"logger.noisy":false,"logger.original_level":"info"}}""", lastAttrs)
        (+Logger).d("View") { "plus" }
        (-Logger).verbose("View") { "minus" }
        assertEquals(
            listOf(LogLevel.VERBOSE, LogLevel.ERROR, LogLevel.VERBOSE, LogLevel.INFO, LogLevel.VERBOSE, LogLevel.VERBOSE),
            entries.map { it.first },
        )
    }

    @Test
    fun `noisy calls are demoted unless allowed, then sampled`() {
        var ran = false
        // Demoted to VERBOSE, which is below the default minimum, so the block never runs.
        Logger.noisy().e("Gate") { ran = true; "dropped below the level" }
        assertEquals(false, ran)
        LogGates.allowNoisy = true
        LogGates.noisySamplingRate = 1.0
        Logger.noisy().e("Gate") { "kept" }
        LogGates.noisySamplingRate = 0.0
        Logger.noisy().e("Gate") { "dropped again" }
        Logger.setMinLevel(LogLevel.VERBOSE)
        // With sampling at 0.0 the call is still logged, at VERBOSE, once the minimum allows it.
        Logger.noisy().e("Gate") { "demoted" }
        assertEquals(listOf(LogLevel.ERROR, LogLevel.VERBOSE), entries.map { it.first })
    }

    @Test
    fun `levels fall back to DEBUG`() {
        assertEquals(LogLevel.WARN, LogLevel.fromLevel(3))
        assertEquals(LogLevel.ERROR, LogLevel.fromLabel("e"))
        // An unknown number or label falls back to DEBUG rather than failing.
        assertEquals(LogLevel.DEBUG, LogLevel.fromLevel(9))
        assertEquals(LogLevel.DEBUG, LogLevel.fromLabel("X"))
    }
}
