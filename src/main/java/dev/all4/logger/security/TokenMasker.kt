package dev.all4.logger.security

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Masks sensitive tokens in log text.
 *
 * Replaces api keys, bearer tokens, secrets, and passwords with masked values.
 * Returns unchanged text when no sensitive fields are matched.
 */
public object TokenMasker {
    /**
     * Patterns run in list order, each on the previous result. Each keeps its captured prefix,
     * e.g. "sk-abc123xyz" becomes "sk-abc****". An api key, token, secret or password value runs
     * up to whitespace, a double quote or one of & , ; ) ] }, so its other special characters are
     * masked too.
     */
    private val PATTERNS = listOf(
        Regex("""(Bearer\s+)[A-Za-z0-9._~+/=-]+""") to "$1****",
        Regex("""(sk-[a-zA-Z0-9]{3})[a-zA-Z0-9-]+""") to "$1****",
        Regex("""(api[_-]?key["=:\s]+)[^\s"&,;)\]}]+""", RegexOption.IGNORE_CASE) to "$1****",
        Regex("""(token["=:\s]+)[^\s"&,;)\]}]+""", RegexOption.IGNORE_CASE) to "$1****",
        Regex("""(secret["=:\s]+)[^\s"&,;)\]}]+""", RegexOption.IGNORE_CASE) to "$1****",
        Regex("""(password["=:\s]+)[^\s"&,;)\]}]+""", RegexOption.IGNORE_CASE) to "$1****",
    )

    /**
     * Masks sensitive tokens in the given text.
     *
     * @param input Text that may contain api keys, bearer tokens, or passwords
     * @return Text with sensitive values replaced by `****`
     */
    public fun mask(input: String): String {
        // With no match, every replace returns its text unchanged, so the input comes back as is.
        return PATTERNS.fold(input) { text, (pattern, replacement) ->
            text.replace(pattern, replacement)
        }
    }
}
