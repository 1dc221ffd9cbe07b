/*
 * Starts a desktop app either from its installed classes or from a signed patch staged for the
 * installed baseline. `main` reads the config, asks `pick` for a verified update, and falls back
 * to the installed main class when there is no config, no update, or any failure while picking.
 * When an update is used, the patch number goes into a system property, and an `UpdateClassLoader`
 * over the patch jars becomes the context class loader. The main class is then loaded through that
 * same loader. `pick` checks that each replaced module matches a jar on the installed class path
 * before it returns the stored jars.
 */
package com.composables.codepush

import java.io.File
import java.lang.reflect.InvocationTargetException

/**
 * The entry point of a code-updatable desktop app.
 *
 * On each start the launcher picks the patch staged for the installed baseline, loads the
 * application's main class through an [UpdateClassLoader] over the patch's jars, and points the
 * context class loader at the same loader. If no update can be used, the installed classes run
 * unchanged.
 */
object CodePushLauncher {
    /** JVM system property that holds the number of the applied patch once one loads. */
    const val PATCH_PROPERTY = "codepush.patch"

    @JvmStatic
    fun main(args: Array<String>) {
        val config = CodePushConfig.load()
        // Without a config, the launcher runs the installed class named by
        // `CodePushConfig.mainClass()` and never touches the patch store.
        if (config == null) {
            Class.forName(CodePushConfig.mainClass() ?: error("Missing mainClass in codepush.properties"))
                .run(args)
            return
        }

        val update = runCatching {
            // Tool mode is on only when a tool command is configured and the first argument equals
            // it; for example, `toolCommand = "x"` with args `["x", ...]` reads the confirmed
            // patch.
            pick(config, installedClasspath(), config.toolCommand != null && args.firstOrNull() == config.toolCommand)
        }.onFailure {
            // Any exception from `pick`, including the failed `check` for missing module jars, is
            // logged here and turns into a null update, so the installed code still runs.
            System.err.println("codepush: running the installed code, the update could not be used: $it")
        }.getOrNull()

        if (update == null) {
            Class.forName(config.mainClass).run(args)
            return
        }

        System.setProperty(PATCH_PROPERTY, update.manifest.patch.toString())
        // The launcher's own class loader is the parent, so classes that no patch jar supplies
        // resolve from the installed class path.
        val loader = UpdateClassLoader(update.manifest.patch, update.jars, CodePushLauncher::class.java.classLoader)
        Thread.currentThread().contextClassLoader = loader
        // Passing `true` initializes the main class as it loads through the patch loader, so its
        // static initializers see the patched classes.
        Class.forName(config.mainClass, true, loader).run(args)
    }

    /** A verified patch manifest together with the stored jars that replace its modules. */
    class Update(val manifest: Manifest, val jars: List<File>)

    /**
     * Returns the update staged for this baseline, or null if there is none. Fails if a module the
     * patch replaces has no jar on the installed class path. [tool] reads the confirmed patch instead
     * of beginning a launch.
     */
    internal fun pick(
        config: CodePushConfig,
        installedClasspath: List<File> = installedClasspath(),
        tool: Boolean = false,
    ): Update? {
        val store = PatchStore(config.dataDirectory)
        val manifest = (if (tool) store.confirmed(config.appId, config.base, config.publicKey)
        else store.beginLaunch(config.appId, config.base, config.publicKey)) ?: return null

        val replaced = manifest.replacements.map { it.module }
        // A module counts as present only if some class path entry's file name passes
        // `isModuleJar`; for example, `core-1.2.jar` matches `core` but `core-ui-1.2.jar` does
        // not, because `u` is not a digit.
        val missing = replaced.filterNot { module -> installedClasspath.any { isModuleJar(it.name, module) } }
        check(missing.isEmpty()) { "The installed app has no jar for $missing" }

        // The jar list follows the manifest's replacement order, and each jar is looked up in the
        // store by its SHA-256.
        return Update(manifest, manifest.replacements.map { store.file(it.sha256) })
    }

    /**
     * True if [fileName]'s versionless base name is [module]: bare, or followed by `-` and the
     * version rather than by some other word of a different module that merely starts the same way.
     */
    internal fun isModuleJar(fileName: String, module: String): Boolean =
        fileName == "$module.jar" ||
            (fileName.startsWith("$module-") && fileName.endsWith(".jar") && fileName.removePrefix("$module-").firstOrNull()?.isDigit() == true)

    /**
     * Blank entries, such as those left by a trailing path separator, are dropped before the
     * entries become files.
     */
    private fun installedClasspath(): List<File> = System.getProperty("java.class.path")
        .split(File.pathSeparatorChar)
        .filter(String::isNotBlank)
        .map(::File)

    private fun Class<*>.run(args: Array<String>) {
        val main = getMethod("main", Array<String>::class.java)
        try {
            main.invoke(null, args)
        } catch (e: InvocationTargetException) {
            // Unwrapping rethrows the app's own exception rather than the reflection wrapper
            // around it.
            throw e.targetException
        }
    }
}
