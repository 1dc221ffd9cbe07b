/*
 * Holds one app's update settings and loads them from the codepush.properties resource. System
 * properties can override or fill in some keys, and the data directory is built under the per-user
 * folder for the current OS. appUrl gives the per-app prefix that the client builds every request
 * URL on.
 */
package com.composables.codepush

import java.io.File
import java.util.Properties

/**
 * Everything the client needs about this app and its CodePush setup.
 * Loaded from the `codepush.properties` resource.
 *
 * @property base The installed app's version. A patch only ever applies to
 * the exact base it was built against, so this is what gets matched against a
 * manifest's `base` field.
 * @property dataDirectory Where the client stores its patches, e.g.
 * ~/Library/Application Support/AppName/codepush on a mac or %APPDATA%/AppName/codepush on windows.
 * @property toolCommand The `toolCommand` property, or null if it isn't set.
 */
data class CodePushConfig(
    val appId: String,
    val mainClass: String,
    val updatesUrl: String,
    val publicKey: String,
    val base: String,
    val dataDirectory: File,
    val toolCommand: String? = null,
) {
    /**
     * trimEnd drops every trailing slash, so an updatesUrl of "a//" with appId "b" gives "a/b/".
     */
    val appUrl: String
        get() = updatesUrl.trimEnd('/') + "/$appId/"

    companion object {
        const val RESOURCE = "codepush.properties"

        /**
         * Loads the config from the [RESOURCE] resource.
         * Returns null if the resource is missing or incomplete.
         */
        fun load(loader: ClassLoader = CodePushConfig::class.java.classLoader): CodePushConfig? {
            val properties = properties(loader) ?: return null
            val appId = properties.value("appId") ?: return null
            val mainClass = properties.value("mainClass") ?: return null
            // The system property takes precedence and is used as given, without trimming or an
            // emptiness check.
            val updates = System.getProperty("codepush.updatesUrl") ?: properties.value("updatesUrl") ?: return null
            val publicKey = properties.value("publicKey") ?: return null
            // Unlike updatesUrl, the resource value wins here and the jpackage property is only a
            // fallback.
            val base = properties.value("base") ?: System.getProperty("jpackage.app-version") ?: return null
            // The folder name falls back to appId when dataFolder is absent or blank.
            val folder = properties.value("dataFolder") ?: appId
            return CodePushConfig(
                appId = appId,
                mainClass = mainClass,
                updatesUrl = updates,
                publicKey = publicKey,
                base = base,
                dataDirectory = File(appDataDirectory(folder), "codepush"),
                toolCommand = properties.value("toolCommand"),
            )
        }

        /**
         * The main class to boot into. Available even when the rest of the
         * configuration is absent.
         */
        fun mainClass(loader: ClassLoader = CodePushConfig::class.java.classLoader): String? =
            properties(loader)?.getProperty("mainClass")?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Returns null when the resource is absent; the stream is closed after loading.
         */
        private fun properties(loader: ClassLoader): Properties? =
            loader
                .getResourceAsStream(RESOURCE)
                ?.use { Properties().apply { load(it) } }

        /**
         * The platform-correct per-user data directory for this app.
         */
        fun appDataDirectory(folder: String): File {
            // Any OS name that contains neither "mac" nor "win" takes the XDG branch.
            val os = System.getProperty("os.name").lowercase()
            val home = System.getProperty("user.home")
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/$folder")
                // Falls back to AppData/Roaming under the home directory when APPDATA is not set.
                os.contains("win") -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", folder)
                else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", folder)
            }
        }

        /**
         * Blank values count as absent, so a blank required key makes load return null.
         */
        private fun Properties.value(name: String): String? =
            getProperty(name)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
