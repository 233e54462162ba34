package dev.all4.logger.config

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

// JSON-Konfiguration verwaltet zentral alle Serialisierungsoptionen
// (snake_case, unbekannte Felder werden ignoriert)
internal object LoggerJson {
    // Standard-JSON-Instanz für normale Ausgaben
    val instance = Json {
        prettyPrint = false // Kompakt-Format (NDJSON-konform)
        // Without this, fields still holding their default values would be left out of the encoded
        // object.
        encodeDefaults = true // Standardwerte einbeziehen
        ignoreUnknownKeys = true // Zukünftige Felder ignorieren (Stabilität)
        isLenient = true // Lockerere Parsing-Regeln
        namingStrategy = JsonNamingStrategy.SnakeCase // isoMillis → iso_millis
    }

    // Pretty-Print JSON-Instanz für lesbare Ausgaben
    val pretty = Json {
        prettyPrint = true // Zeilenumbrüche + Einrückung für Lesbarkeit
        // kotlinx.serialization accepts an indent only when prettyPrint is true.
        prettyPrintIndent = "  "
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        // Same strategy as instance, so compact and pretty output use identical key names.
        namingStrategy = JsonNamingStrategy.SnakeCase // isoMillis → iso_millis
    }
}
