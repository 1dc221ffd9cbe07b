/*
 * Turns an update's description into one canonical line-based text and back. The constructor's
 * checks run on every instance, so parse inherits them: it builds a Manifest from the fields it
 * finds, then accepts the input only if text() on that result reproduces it exactly. Any text
 * parse accepts is therefore exactly what text() would emit, with a newline after each line and
 * replacements in list order.
 */
package com.composables.codepush

/**
 * What an update says, separate from how it is transported.
 *
 * It lists each module that was replaced and the jar that arrives in its place, by its sha256 and size.
 *
 * The format is line based:
 * ```
 * codepush 1
 * app {app}
 * base {base}
 * patch {patch}
 * published {epochSeconds}
 * replace {module} {sha256} {bytes}     one line per replaced module
 * ```
 */
data class Manifest(
    /** The application this update belongs to. */
    val app: String,
    /** The base the update was built against. */
    val base: String,
    /** The patch number this update carries. */
    val patch: Int,
    /** When the manifest was produced. */
    val published: Long,
    /** Every module this update replaces. */
    val replacements: List<Replacement>,
) {

    /** One module and the jar that replaces it. */
    data class Replacement(val module: String, val sha256: String, val size: Long)

    init {
        require(patch > 0) { "Patch numbers start at 1" }
        require(published > 0) { "Missing the publish time" }
        require(replacements.isNotEmpty()) { "A code update replaces at least one jar" }
        // Duplicate module names collapse in the set, so two entries for one module make the sizes
        // differ and fail here.
        require(replacements.map { it.module }.toSet().size == replacements.size) { "Each module is replaced once" }
        // Each name must match Word, which has no space, so a name can never split differently
        // when a line is parsed back.
        for (name in listOf(app, base) + replacements.map { it.module }) {
            require(name.matches(Word)) { "Not a valid name: $name" }
        }
        for (jar in replacements) {
            // The hash must be 64 lowercase hex characters, the form Signing.sha256 produces, and
            // an empty jar is rejected.
            require(jar.sha256.matches(Sha256) && jar.size > 0) { "Not a valid file: $jar" }
        }
    }

    /** The manifest as one canonical text. */
    fun text(): String = buildString {
        appendLine("codepush 1")
        appendLine("app $app")
        appendLine("base $base")
        appendLine("patch $patch")
        appendLine("published $published")
        for (jar in replacements) appendLine("replace ${jar.module} ${jar.sha256} ${jar.size}")
    }

    companion object {
        private val Word = Regex("[A-Za-z0-9._+-]+")
        private val Sha256 = Regex("[0-9a-f]{64}")

        /** Reads [text] back, failing on anything that was not written by [text]. */
        fun parse(text: String): Manifest {
            // A text ending in a newline gives a trailing empty string from lines(); dropping it
            // lets the header and field checks see only real lines.
            val lines = text.lines().dropLastWhile { it.isEmpty() }
            require(lines.firstOrNull() == "codepush 1") { "Not a codepush manifest" }
            // singleOrNull also yields null when a field appears twice, so a duplicate is reported
            // as missing too.
            fun field(name: String) = lines.singleOrNull { it.startsWith("$name ") }?.removePrefix("$name ")
                ?: throw IllegalArgumentException("Missing $name")
            val replacements = lines.filter { it.startsWith("replace ") }.map { line ->
                val parts = line.split(' ')
                // "replace ui <hash> 12" splits into exactly four parts; a doubled space adds an
                // empty part and fails. A non-numeric size throws NumberFormatException, still an
                // IllegalArgumentException.
                require(parts.size == 4) { "Malformed line: $line" }
                Replacement(parts[1], parts[2], parts[3].toLong())
            }
            val manifest = Manifest(
                app = field("app"),
                base = field("base"),
                patch = field("patch").toInt(),
                published = field("published").toLong(),
                replacements = replacements,
            )
            // Only the exact canonical text is accepted as this manifest.
            require(manifest.text() == text) { "Manifest is not in its canonical form" }
            return manifest
        }
    }
}
