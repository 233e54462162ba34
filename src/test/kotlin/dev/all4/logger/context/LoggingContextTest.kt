/*
 * Checks that withLoggingContext adds keys to the process-wide LoggingContext for the length of a
 * block. Entries logged inside carry those keys under "context", beside their own attributes. On
 * exit, each earlier value or absence is restored, also when the block throws.
 */
package dev.all4.logger.context

import dev.all4.logger.LogCapture
import dev.all4.logger.Logger
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class LoggingContextTest : LogCapture() {
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun `entries logged inside a context carry it beside their own attributes`() {
        withLoggingContext("request_id", "r1") {
            // The inner pair overrides request_id with "r2" and adds user. Both changes are undone
            // on leaving, so the later entry sees "r1" again.
            withLoggingContext("request_id" to "r2", "user" to "u") {
                Logger.i("Ctx", "inner", mapOf("k" to 1))
            }
            assertEquals(json("""{"context":{"user":"u","request_id":"r2"},"data":{"k":1}}"""), json(lastAttrs))
            withLoggingContext(mapOf("job" to "j")) { Logger.i("Ctx", "outer") }
        }
        assertEquals(json("""{"context":{"request_id":"r1","job":"j"}}"""), json(lastAttrs))
        Logger.i("Ctx", "after")
        assertEquals(false, entries.last().second.contains('\n'))
        assertEquals(emptyMap(), LoggingContext.getAll())
    }

    @Test
    fun `each key is put back when the block throws`() {
        LoggingContext.put("kept", "before")
        try {
            assertFailsWith<IllegalStateException> {
                withLoggingContext("kept", "during") { error("single") }
            }
            assertFailsWith<IllegalStateException> {
                withLoggingContext(mapOf("kept" to "during", "added" to "x")) { error("map") }
            }
            assertEquals("before", LoggingContext.get("kept"))
            assertNull(LoggingContext.get("added"))
        } finally {
            // LoggingContext is shared by the whole process and LogCapture does not clear it, so
            // the key is removed here.
            LoggingContext.remove("kept")
        }
    }
}
