/*
 * Keeps code-push patches on disk and decides which one a launch should use. Jars are stored with
 * storeFile, which names each by its digest. install then places a signed manifest, but only after
 * every jar it lists is present. installed lists the complete, validly signed patches for one app
 * and base. beginLaunch and markHealthy bracket each launch through a per-base state file, so a
 * patch that never reported healthy is recorded as bad on the next launch. prune removes other
 * bases and any jar no kept manifest names.
 */
package com.composables.codepush

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.Properties

/**
 * On-disk store of downloaded patches.
 *
 * Layout under [directory]:
 * ```
 * patches/<base>/<patch>/manifest       # manifest text as installed
 * patches/<base>/<patch>/manifest.sig   # its signature, kept beside it
 * patches/<base>/.<patch>.partial/      # staging only, renamed into place when complete
 * patches/<base>/state.properties       # trying / good / bad patch numbers for this base
 * files/<sha256>.jar                    # content-addressed jars shared by all patches
 * ```
 * Because jars are named by their digest, "is this present and whole" is one file-size
 * comparison against the manifest.
 *
 * [installed] is derived from what is on disk; [State] records which patch is being tried,
 * which was reported healthy, and which have failed, so a failing patch is not retried.
 */
class PatchStore(val directory: File) {

    private val files = File(directory, "files")
    /**
     * The path depends only on the digest, so one jar is shared by every patch and base that lists
     * it until prune removes it.
     */
    fun file(sha256: String): File = File(files, "$sha256.jar")

    /** Manifests that are fully present and carry a valid signature — newest first. */
    fun installed(app: String, base: String, publicKey: String): List<Manifest> {
        // A missing base directory gives an empty list. Entries whose names are not integers are
        // skipped, such as staging directories and the state file. read also drops a manifest
        // whose patch number differs from its directory name.
        return (baseDirectory(base).listFiles() ?: emptyArray())
            .mapNotNull { read(it, patch = it.name.toIntOrNull() ?: return@mapNotNull null) }
            .filter { it.app == app && it.base == base }
            // Every referenced jar must be on disk at the size the manifest states.
            .filter { manifest ->
                manifest.replacements.all { file(it.sha256).length() == it.size }
            }
            .filter { manifest ->
                Signing.verify(
                    manifestFile(manifest).readBytes(),
                    File(manifestFile(manifest).parentFile, SIGNATURE).readText(),
                    publicKey)
            }
            .sortedByDescending { it.patch }
    }

    /** Pick the patch for this launch, and *record that it is being tried*.
     *
     *  A launch that crashes before [markHealthy] leaves `trying` pointed at a patch the app never
     *  reported healthy, and the next call records that patch as bad. */
    fun beginLaunch(app: String, base: String, publicKey: String): Manifest? {
        // State is reloaded from disk on every call and never cached, so each method sees what the
        // last save wrote.
        val state = state(base)
        // A `trying` still set here is a process that never reached `markHealthy`.
        state.trying?.takeIf { it != state.good }?.let { state.bad += it }

        // Example: trying=7, good=5 and installed 7 and 5. Patch 7 is added to bad, leaving [7, 5]
        // filtered to [5], so 5 launches.
        val installed = installed(app, base, publicKey)
            .filter { it.patch !in state.bad }
        val launching = installed.firstOrNull()?.patch
        // With nothing installed, trying becomes null, so the next launch blames no patch. Saving
        // before returning ensures a crash after this point is attributed.
        state.trying = launching
        save(base, state)
        return installed.firstOrNull()
    }

    /** The patch last reported healthy, provided it is not marked bad and is still installed. */
    fun confirmed(app: String, base: String, publicKey: String): Manifest? {
        val state = state(base)
        // A good patch that was later marked bad yields null rather than a fallback.
        val good = state.good?.takeIf { it !in state.bad } ?: return null
        return installed(app, base, publicKey).find { it.patch == good }
    }

    /** Record that the patch being tried is healthy: it becomes `good` and `trying` is cleared. */
    fun markHealthy(base: String) {
        val state = state(base)
        // When nothing is being tried, for example on a second markHealthy call, state is left as
        // is and not rewritten.
        state.trying?.let { state.good = it; state.trying = null; save(base, state) }
    }

    /** Patches recorded as failed for this base. */
    fun bad(base: String): Set<Int> = state(base).bad

    /** Place a manifest and its signature. Refuses to do so unless every jar in the replacement
     *  set is already in `files/` at its full size. */
    fun install(manifest: Manifest, signature: String) {
        // Only sizes are compared here. Correct contents rest on storeFile having checked the
        // digest before naming the file.
        val missing = manifest.replacements.firstOrNull { file(it.sha256).length() != it.size }
        // missing!! runs only inside the message lambda, which check evaluates only when missing
        // is non-null.
        check(missing == null) { "Missing ${missing!!.module} jar" }

        val finalDirectory = File(baseDirectory(manifest.base), manifest.patch.toString())
        val building = File(baseDirectory(manifest.base), ".${manifest.patch}.partial")
        // Clears staging left by an earlier interrupted install of the same patch number.
        building.deleteRecursively()
        building.mkdirs()
        File(building, MANIFEST).writeText(manifest.text())
        File(building, SIGNATURE).writeText(signature)

        // Removing an existing directory for this patch number first means the move has no target
        // to collide with.
        finalDirectory.deleteRecursively()
        Files.move(building.toPath(), finalDirectory.toPath(), ATOMIC_MOVE)
    }

    /** Install one downloaded file. The digest is checked *before* the rename, so a file under
     *  this name always holds exactly the bytes it is named after. */
    fun storeFile(sha256: String, bytes: ByteArray) {
        // A mismatch throws IllegalArgumentException before anything is written.
        require(Signing.sha256(bytes) == sha256) { "Downloaded jar does not match its manifest" }
        files.mkdirs()
        // Staging in files/ itself keeps the rename on one file system, which an atomic move
        // needs.
        val staging = File.createTempFile("download-", ".partial", files)
        try {
            staging.writeBytes(bytes)
            Files.move(staging.toPath(), file(sha256).toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
        } finally {
            // After a successful move the staging path no longer exists, so this delete only
            // matters when writing or moving failed.
            staging.delete()
        }
    }

    /** Delete every base other than [keepBase], and every jar not referenced by a manifest
     *  of [keepBase]. */
    fun prune(keepBase: String) {
        (File(directory, "patches").listFiles() ?: emptyArray()).filter { it.name != keepBase }
            .forEach { it.deleteRecursively() }

        // Every manifest that parses counts, whatever its signature or jar presence. Anything else
        // in files/, leftover staging files included, is deleted below.
        val referenced = (baseDirectory(keepBase).listFiles() ?: emptyArray())
            .mapNotNull { read(it, patch = it.name.toIntOrNull() ?: return@mapNotNull null) }
            .flatMap { it.replacements }
            .map { "${it.sha256}.jar" }
            .toSet()
        (files.listFiles() ?: emptyArray()).filter { it.name !in referenced }
            .forEach { it.delete() }
    }

    private fun baseDirectory(base: String) = File(File(directory, "patches"), base)
    private fun manifestFile(manifest: Manifest) = File(File(baseDirectory(manifest.base), manifest.patch.toString()),
        MANIFEST)

    /**
     * Any read or parse failure, such as a missing manifest, becomes null so the entry is skipped.
     */
    private fun read(directory: File, patch: Int): Manifest? = runCatching {
        Manifest.parse(File(directory, MANIFEST).readText()).takeIf { it.patch == patch }
    }.getOrNull()

    /**
     * bad is a mutable set so beginLaunch can add to it in place before saving.
     */
    private class State(var trying: Int?, var good: Int?, val bad: MutableSet<Int>)

    /**
     * A missing file leaves every field empty. "bad=3, x,5" parses to {3, 5}, and entries that are
     * not integers are dropped.
     */
    private fun state(base: String): State {
        val properties = Properties().apply {
            val file = File(baseDirectory(base), STATE)
            if (file.isFile) file.inputStream().use { load(it) }
        }
        return State(
            trying = properties.getProperty("trying")?.toIntOrNull(),
            good = properties.getProperty("good")?.toIntOrNull(),
            bad = properties.getProperty("bad").orEmpty().split(',')
                .mapNotNull { it.trim().toIntOrNull() }.toMutableSet())
    }

    private fun save(base: String, state: State) {
        val target = File(baseDirectory(base), STATE)
        // Creates the base directory so state can be saved before any patch is installed for it.
        target.parentFile?.mkdirs()
        val properties = Properties().apply {
            state.trying?.let { put("trying", it.toString()) }
            state.good?.let { put("good", it.toString()) }
            // Absent values are left out rather than written empty, which state() reads back as
            // null or an empty set.
            if (state.bad.isNotEmpty()) put("bad", state.bad.sorted().joinToString(","))
        }
        // Write-then-rename: a crash mid-write must never leave a half-written state file.
        val tmp = File.createTempFile("state-", ".partial", target.parentFile)
        try {
            tmp.outputStream().use { properties.store(it, null) }
            Files.move(tmp.toPath(), target.toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
        } finally {
            tmp.delete()
        }
    }

    private companion object {
        const val MANIFEST = "manifest"
        const val SIGNATURE = "manifest.sig"
        const val STATE = "state.properties"
    }
}
