/*
 * Lays out a signed code update as static files, and also serves as the `keygen`/`publish` command
 * line. `publish` copies each module jar under its SHA-256 name and builds a manifest that lists
 * those hashes. It signs the exact manifest text it writes, then records the patch as `latest` for
 * the baseline. `main` parses the arguments, reads the private key from the environment and calls
 * `publish`.
 */
package com.composables.codepush

import java.io.File
import java.time.Instant
import kotlin.system.exitProcess

/**
 * Publishes code updates.
 *
 *     codepush keygen
 *     codepush publish --out DIR --app ID --base VERSION --patch N MODULE=JAR...
 *
 * `publish` writes straight into a store you serve over HTTP:
 *
 *     DIR/ID/VERSION/N/manifest
 *     DIR/ID/VERSION/N/manifest.sig
 *     DIR/ID/files/<sha256>
 *     DIR/ID/VERSION/latest
 */
object CodePushPublisher {
    /** Writes the update and returns the directory an application's manifests and files are filed under. */
    fun publish(
        out: File,
        app: String,
        base: String,
        patch: Int,
        modules: Map<String, File>,
        privateKey: String,
        published: Instant = Instant.now(),
    ): File {
        // A patch with no replaced modules is refused before anything is written.
        require(modules.isNotEmpty()) { "Name at least one MODULE=JAR" }

        val appDirectory = File(out, app)
        val files = File(appDirectory, "files").apply(File::mkdirs)

        val replacements = modules.map { (module, jar) ->
            val content = jar.readBytes()
            val sha256 = Signing.sha256(content)
            // Because files are named by content hash, publishing the same jar again rewrites
            // identical bytes under the same name.
            File(files, sha256).writeBytes(content)
            Manifest.Replacement(module, sha256, content.size.toLong())
        }

        // The manifest text is built once, so the file written and the bytes signed are the same
        // string.
        val manifest = Manifest(app, base, patch, published.epochSecond, replacements).text()
        val patchDirectory = File(File(appDirectory, base), patch.toString()).apply(File::mkdirs)
        File(patchDirectory, "manifest").writeText(manifest)
        File(patchDirectory, "manifest.sig").writeText(Signing.sign(manifest.toByteArray(), privateKey))
        // `latest` is overwritten with this patch number every time, whatever number it held
        // before.
        File(File(appDirectory, base), "latest").writeText("$patch\n")

        return appDirectory
    }

    @JvmStatic
    fun main(args: Array<String>) {
        when (args.firstOrNull()) {
            "keygen" -> {
                val (privateKey, publicKey) = Signing.newKeyPair()
                println(privateKey)
                println(publicKey)
            }
            "publish" -> {
                val options = args.drop(1)
                // A module argument contains `=` and does not start with `--`; for example,
                // `core=build/core.jar` maps `core` to that file, and a repeated module keeps its
                // last jar.
                val modules = options.filter { "=" in it && !it.startsWith("--") }
                    .associate { it.substringBefore('=') to File(it.substringAfter('=')) }
                val privateKey = System.getenv("CODEPUSH_PRIVATE_KEY")
                    ?: error("Set CODEPUSH_PRIVATE_KEY")
                val out = publish(
                    out = File(options.option("out")),
                    app = options.option("app"),
                    base = options.option("base"),
                    patch = options.option("patch").toInt(),
                    modules = modules,
                    privateKey = privateKey,
                )
                println("Code update ${options.option("base")}+${options.option("patch")} laid out in $out")
            }
            else -> {
                System.err.println("Usage: codepush keygen | codepush publish --out DIR --app ID --base VERSION --patch N MODULE=JAR...")
                // Any unknown or missing subcommand prints usage and exits with status 2.
                exitProcess(2)
            }
        }
    }

    private fun List<String>.option(name: String): String =
        getOrNull(indexOf("--$name") + 1)?.takeIf { contains("--$name") } ?: error("Missing --$name")
}
