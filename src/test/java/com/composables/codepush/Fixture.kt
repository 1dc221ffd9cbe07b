/*
 * Shared test setup: a temporary folder, a key pair, a store that CodePushPublisher lays out there,
 * and a client config whose fetch reads that store, recording every URL it is asked for.
 */
package com.composables.codepush

import java.io.File
import java.nio.file.Files
import java.time.Instant

/** One app's published store and the data directory its client keeps patches in. */
internal class Fixture(updatesUrl: String = "http://updates.test/") {
    val root: File = Files.createTempDirectory("codepush").toFile()
    val keys = Signing.newKeyPair()
    val store = File(root, "store")
    val config = CodePushConfig("app", "Main", updatesUrl, keys.second, "1.0", File(root, "data"))
    val patchStore = PatchStore(config.dataDirectory)
    val requests = mutableListOf<String>()

    /** Serves [store] as the update server at [CodePushConfig.updatesUrl] would. */
    val fetch: (String) -> ByteArray? = { url ->
        requests += url
        File(store, url.removePrefix(config.updatesUrl)).takeIf(File::isFile)?.readBytes()
    }

    /** Publishes [patch] replacing each module with a jar holding the given text. */
    fun publish(patch: Int, vararg modules: Pair<String, String>, base: String = "1.0", published: Long = 100) =
        CodePushPublisher.publish(
            store, "app", base, patch,
            modules.associate { (module, text) -> module to File(root, "$module-$patch.jar").apply { writeText(text) } },
            keys.first, Instant.ofEpochSecond(published),
        )

    fun client(config: CodePushConfig = this.config) = CodePushClient(config, fetch)
}
