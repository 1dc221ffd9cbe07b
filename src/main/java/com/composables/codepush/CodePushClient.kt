/*
 * Drives the update cycle against one PatchStore in the configured data directory. downloadLatest
 * reads the server's latest patch number and walks down from it, checking each manifest through
 * fetchManifest. It stores only the jars that are missing, then installs and prunes the first
 * patch that is accepted. readyPatch and downloadLatest both skip the store's bad set for the
 * current base, and both compare against the codepush.patch system property, where a missing value
 * counts as 0.
 */
package com.composables.codepush

import java.time.Instant

/**
 * Finds and installs over-the-air (OTA) updates for a desktop app.
 *
 * This is the whole client in one flow: it queries the update server for the
 * latest patch, downloads the manifest, verifies it against the app's bundled
 * public key, checks that it is for the right app and base version, asks the
 * [downloadLatest] caller whether it is eligible, fetches only the jars that
 * aren't already on disk, and records the patch. All network access goes
 * through the [fetch] function it was given; see [HttpFetch].
 */
class CodePushClient(
    private val config: CodePushConfig,
    private val fetch: (String) -> ByteArray? = HttpFetch(),
) {
    /**
     * One store per client, keyed to config.dataDirectory; every method below reads or writes it.
     */
    private val store = PatchStore(config.dataDirectory)

    /**
     * What version we're currently booted from.
     */
    fun getRunningPatch(): Int? = System.getProperty(CodePushLauncher.PATCH_PROPERTY)?.toIntOrNull()

    /**
     * The newest installed patch that is not marked bad and is newer than the
     * running version, or null if there's nothing to switch to.
     */
    fun readyPatch(): Int? {
        val bad = store.bad(config.base)
        val patch = store.installed(config.appId, config.base, config.publicKey)
            .firstOrNull { it.patch !in bad }
        // Running patch 3 with first good installed 5 gives 5; an installed 3 gives null, since
        // equal is not newer.
        return patch?.takeIf { it.patch > (getRunningPatch() ?: 0) }?.patch
    }

    /**
     * Call once the app has booted on its own and survived long enough that
     * its current patch is kept for good.
     */
    fun markHealthy() {
        store.markHealthy(config.base)
    }

    /**
     * Installs the newest eligible new patch, if any.
     * @return the patch number installed, or null if nothing is newer or eligible.
     */
    fun downloadLatest(eligible: (Instant) -> Boolean = { true }): Int? {
        val latest = fetch("${config.appUrl}${config.base}/latest")
            ?.decodeToString()?.trim()?.toIntOrNull() ?: return null
        // Lower bound: for example, latest 7, running 4 and installed 5 make the loop try 7 then
        // 6. If latest is at or below the bound the range is empty and null is returned.
        val newerThan = maxOf(
            getRunningPatch() ?: 0,
            store.installed(config.appId, config.base, config.publicKey).firstOrNull()?.patch ?: 0,
        )
        val bad = store.bad(config.base)
        for (patch in latest downTo newerThan + 1) {
            if (patch in bad) continue
            // A missing manifest or signature skips to the next older patch, but a failed check
            // inside fetchManifest throws and ends the whole call.
            val (manifest, signature) = fetchManifest(patch) ?: continue
            // The manifest's published field is read as epoch seconds.
            if (!eligible(Instant.ofEpochSecond(manifest.published))) continue
            // A jar counts as present only when the stored file's length equals the manifest size;
            // the hash is not rechecked here.
            manifest.replacements
                .filter { store.file(it.sha256).length() != it.size }
                .forEach { jar ->
                    val bytes = fetch("${config.appUrl}files/${jar.sha256}")
                        ?: error("Missing ${jar.module} jar on the server")
                    // Throwing above stops before install, so no patch is recorded, though jars
                    // stored earlier in this loop stay on disk.
                    store.storeFile(jar.sha256, bytes)
                }
            store.install(manifest, signature)
            store.prune(config.base)
            return manifest.patch
        }
        return null
    }

    /**
     * Fetches a single update's manifest plus signature, and refuses anything not
     * signed by this app's bundled key, or that claims to be a different app /
     * patch / base version than the one we asked for.
     */
    private fun fetchManifest(patch: Int): Pair<Manifest, String>? {
        // The signature is checked against the raw manifest bytes before they are decoded or
        // parsed.
        val text = fetch("${config.appUrl}${config.base}/$patch/manifest") ?: return null
        val signature = fetch("${config.appUrl}${config.base}/$patch/manifest.sig")?.decodeToString() ?: return null
        check(Signing.verify(text, signature, config.publicKey)) {
            "Update $patch is not signed by this app's key"
        }
        val manifest = Manifest.parse(text.decodeToString())
        // This also rejects a manifest replayed under another patch number, base or app.
        check(manifest.app == config.appId && manifest.base == config.base && manifest.patch == patch) {
            "Update $patch is for ${manifest.app} ${manifest.base}"
        }
        return manifest to signature
    }
}
