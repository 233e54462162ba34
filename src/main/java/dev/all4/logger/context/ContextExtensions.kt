package dev.all4.logger.context

/**
 * Kontext-Scope-Hilfsfunktion für einfache Kontextverwaltung.
 *
 * Setzt einen Kontext für die Dauer des [block]-Ausführens und stellt den vorherigen Zustand wieder her.
 * Dies bietet einen idiomatischen Platz für das Setzen von Request-IDs in `try/finally`-Blöcken.
 *
 * **Kontextwiederherstellung**: Verwendet `LoggingContext.get()`, um den vorherigen Wert zu erhalten,
 * und stellt diesen nach Abschluss des Blocks wieder her bzw. entfernt den Schlüssel, falls keiner gesetzt war.
 *
 * Verschachtelte Aufrufe wiederherstellen ordnungsgemäß den vorherigen Kontextwert nach Abschluss des inneren Scopes.
 *
 * ## Beispiel 1: Einzelkontext
 * ```
 * withLoggingContext("correlation_id", "req") {
 *   logger.info("Processing request")  // Zeigt: req
 *   withLoggingContext("correlation_id", "req2") {
 *     logger.info("Nested request")  // Zeigt: req2
 *   }
 *   logger.info("Back to outer")  // Zeigt: req (wiederhergestellt)
 * }
 * logger.info("Outside")  // Zeigt: -
 * ```
 *
 * ## Beispiel 2: Mehrere Kontexte
 * ```
 * withLoggingContext(
 *   "correlation_id" to "req-123",
 *   "job_id" to "job-456",
 *   "user_id" to "user-789"
 * ) {
 *   logger.info("Processing")  // Zeigt: req-123, job-456, user-789
 *   // Alle Kontexte vollständig geschützt vor Ausnahmen
 * }
 * logger.info("Outside")  // Vorheriger Zustand wiederhergestellt
 * ```
 *
 * ## Beispiel 3: Map-basierte Kontexte
 * ```
 * val userContext = mapOf(
 *   "correlation_id" to "req-123",
 *   "user_id" to "user-456",
 *   "tenant_id" to "acme-corp"
 * )
 * withLoggingContext(userContext) {
 *   logger.info("Processing")  // Alle Kontexte gesetzt
 * }
 * logger.info("Outside")  // Vorheriger Zustand wiederhergestellt
 * ```
 *
 * @param key Kontext-Key (z.B. "correlation_id")
 * @param value Kontext-Wert (z.B. Request-ID wie "req")
 * @param block Code, der mit diesem Kontext ausgeführt wird
 */
public inline fun <T> withLoggingContext(
    key: String,
    value: String,
    block: () -> T,
): T {
    // The old value is read before put overwrites it; this local is the only copy restored in
    // finally.
    val previous = LoggingContext.get(key)
    LoggingContext.put(key, value)
    try {
        return block()
    } finally {
        // A null from get is treated as "key was absent", so the key is removed instead of being
        // set.
        if (previous != null) {
            LoggingContext.put(key, previous)
        } else {
            LoggingContext.remove(key)
        }
    }
}

/**
 * Kontext-Scope für mehrere Kontextwerte mit Inline-Optimierung.
 *
 * Führt den Block mit allen Kontexten aus; im finally wird der vorherige Zustand
 * jedes Schlüssels wiederhergestellt, auch über Ausnahmegrenzen hinweg.
 *
 * Verwenden wenn:
 * - Mehrere zusammenhängende Kontextwerte in einer einheitlichen Operation gesetzt werden
 * - Sie starke Garantien für vollständige Kontextbereinigung benötigen (selbst bei Ausnahme)
 *
 * @param pairs Mehrere Schlüssel-Wert-Paare, die als Kontext gesetzt werden
 * @param block Code, der mit diesen Kontexten ausgeführt wird
 */
public inline fun <T> withLoggingContext(
    vararg pairs: Pair<String, String>,
    block: () -> T,
): T = withLoggingContext(pairs.toMap(), block)

/**
 * Map-basierter Kontextbereich für mehrere Kontextwerte mit Inline-Optimierung.
 *
 * Alle modifizierten Kontextwerte werden nach dem Block wiederhergestellt,
 * auch wenn der Block eine Ausnahme wirft.
 *
 * Verwenden wenn:
 * - Sie eine Map mit mehreren Kontextwerten aus externen Quellen haben
 * - Sie starke Garantien für vollständige Kontextbereinigung benötigen (selbst bei Ausnahme)
 *
 * @param map Map von Schlüssel-Wert-Kontextpaaren, die temporär zu setzen sind
 * @param block Code, der mit diesem Kontext ausgeführt wird
 */
public inline fun <T> withLoggingContext(
    map: Map<String, String>,
    block: () -> T,
): T {
    // Store restoration operations for each context entry
    val restorationOps = ArrayList<() -> Unit>(map.size)
    // Every previous value is captured before any put, so each restore returns the state from
    // before this call. Map keys are unique, so no key is restored twice. An empty map changes
    // nothing and just runs block.
    for ((key, _) in map) {
        val previous = LoggingContext.get(key)
        restorationOps.add(
            if (previous != null) {
                { LoggingContext.put(key, previous) }
            } else {
                { LoggingContext.remove(key) }
            },
        )
    }

    // The puts sit inside try, so if one fails partway, the keys already written are still
    // restored.
    try {
        for ((k, v) in map) LoggingContext.put(k, v)
        return block()
    } finally {
        // Restore the previous state of every key
        for (restore in restorationOps) {
            // A key not yet written when a put failed is set back to the value it already had, or
            // removed if it was absent.
            restore()
        }
    }
}
