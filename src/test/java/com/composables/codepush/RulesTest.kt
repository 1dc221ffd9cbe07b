/*
 * The rules and error paths the jobs rest on, grouped by part: manifest and signature checks, the
 * client's refusals and skips, the store's bad-patch fallback and pruning, HTTP statuses, module
 * matching and config loading.
 */
package com.composables.codepush

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLClassLoader
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Checks the rules the four jobs rely on, one rule or refusal per test, using the same Fixture
 * store and temporary data directory. The tests cover manifest text round-tripping and rejection,
 * signature checks, the client's refusal of bad or replayed manifests and its skipping of
 * ineligible patches. They also cover the launcher's bad-patch fallback, pruning of other bases,
 * HttpFetch's status handling, module-jar name matching and config loading. Two tests start a
 * loopback HttpServer and stop it in finally, and one sets a system property and clears it in
 * finally.
 */
class RulesTest {
    private val fixture = Fixture()
    private val installed = listOf(File("app/core-1.0.jar"))

    @AfterTest
    fun clean() {
        fixture.root.deleteRecursively()
    }

    @Test
    fun `parse refuses anything text() would not write`() {
        val text = Manifest("app", "1.0", 1, 100, listOf(Manifest.Replacement("core", "a".repeat(64), 5))).text()
        assertEquals(text, Manifest.parse(text).text())
        // Each variant changes one detail of valid text: the format version, a leading zero in the
        // patch number, an extra trailing line, a doubled space, or upper-case hex in the hash.
        // All of them must be refused.
        for (bad in listOf(
            text.replace("codepush 1", "codepush 2"),
            text.replace("patch 1", "patch 01"),
            text + "app other\n",
            text.replace("replace core", "replace  core"),
            text.replace("a".repeat(64), "A".repeat(64)),
        )) assertFailsWith<IllegalArgumentException> { Manifest.parse(bad) }
    }

    @Test
    fun `verify is false for a changed message or another key`() {
        val signature = Signing.sign("manifest".toByteArray(), fixture.keys.first)
        assertTrue(Signing.verify("manifest".toByteArray(), signature, fixture.keys.second))
        assertFalse(Signing.verify("manifesto".toByteArray(), signature, fixture.keys.second))
        assertFalse(Signing.verify("manifest".toByteArray(), signature, Signing.newKeyPair().second))
    }

    @Test
    fun `the client refuses a wrong signature and a replayed manifest`() {
        fixture.publish(1, "core" to "one")
        val patchDirectory = File(fixture.store, "app/1.0/1")
        // This signature is valid for other bytes under the right key, so only the message check
        // can reject it.
        File(patchDirectory, "manifest.sig").writeText(Signing.sign("other".toByteArray(), fixture.keys.first))
        assertFailsWith<IllegalStateException> { fixture.client().downloadLatest() }

        fixture.publish(1, "core" to "one")
        // The republished patch 1 is copied unchanged under 2 and latest points at it, so the
        // signature still holds but the manifest inside still says patch 1, and the test expects a
        // refusal.
        patchDirectory.copyRecursively(File(fixture.store, "app/1.0/2"))
        File(fixture.store, "app/1.0/latest").writeText("2")
        assertFailsWith<IllegalStateException> { fixture.client().downloadLatest() }
    }

    @Test
    fun `the client skips patches that are not eligible and fetches only missing jars`() {
        fixture.publish(1, "core" to "one", "ui" to "ui", published = 100)
        fixture.publish(2, "core" to "two", "ui" to "ui", published = 200)
        val client = fixture.client()
        // The filter receives the published instant: patch 2 at 200 fails it, so patch 1 at 100 is
        // the newest eligible patch.
        assertEquals(1, client.downloadLatest { it.epochSecond < 200 })
        fixture.requests.clear()
        assertEquals(2, client.downloadLatest())
        // The ui jar has the same text in both patches and is already held, so only core's new jar
        // is fetched.
        assertEquals(1, fixture.requests.count { "/files/" in it })
        assertNull(client.downloadLatest())
    }

    @Test
    fun `a patch tried and never marked healthy is bad on the next launch`() {
        val client = fixture.client()
        fixture.publish(1, "core" to "one")
        client.downloadLatest()
        CodePushLauncher.pick(fixture.config, installed)
        client.markHealthy()
        fixture.publish(2, "core" to "two")
        client.downloadLatest()
        // The first pick after downloading patch 2 starts it; with no markHealthy call, the next
        // pick marks 2 bad and falls back to the confirmed patch 1.
        assertEquals(2, CodePushLauncher.pick(fixture.config, installed)?.manifest?.patch)
        assertEquals(1, CodePushLauncher.pick(fixture.config, installed)?.manifest?.patch)
        assertEquals(setOf(2), fixture.patchStore.bad("1.0"))
        assertEquals(1, client.readyPatch())
    }

    @Test
    fun `installing a patch prunes other bases and their jars`() {
        fixture.publish(1, "core" to "old", base = "0.9")
        fixture.client(fixture.config.copy(base = "0.9")).downloadLatest()
        fixture.publish(1, "core" to "new")
        fixture.client().downloadLatest()
        assertFalse(File(fixture.config.dataDirectory, "patches/0.9").exists())
        assertEquals(listOf("new"), File(fixture.config.dataDirectory, "files").listFiles()!!.map(File::readText))
    }

    @Test
    fun `HttpFetch gives null on 404 and 403 and fails on 500`() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The path after the slash is the status to answer, so a request for /404 gets a 404.
        server.createContext("/") { it.sendResponseHeaders(it.requestURI.path.drop(1).toInt(), -1); it.close() }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/"
            assertNull(HttpFetch()(url + "404"))
            assertNull(HttpFetch()(url + "403"))
            assertFailsWith<IllegalStateException> { HttpFetch()(url + "500") }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `pick needs an installed jar for each replaced module`() {
        fixture.publish(1, "core" to "one")
        fixture.client().downloadLatest()
        assertFailsWith<IllegalStateException> { CodePushLauncher.pick(fixture.config, listOf(File("core-ui-1.0.jar"))) }
        assertTrue(CodePushLauncher.isModuleJar("core-1.2.jar", "core"))
        assertFalse(CodePushLauncher.isModuleJar("core-ui-1.2.jar", "core"))
    }

    @Test
    fun `load needs every required key and takes updatesUrl from the system property`() {
        val folder = File(fixture.root, "resources").apply(File::mkdirs)
        // With a null parent, the loader sees only the resources in this folder.
        val loader = URLClassLoader(arrayOf(folder.toURI().toURL()), null)
        val properties = "appId=app\nmainClass=Main\nupdatesUrl=http://a/\nbase=1.0\n"
        File(folder, CodePushConfig.RESOURCE).writeText(properties)
        // publicKey is still missing, so load gives null.
        assertNull(CodePushConfig.load(loader))
        File(folder, CodePushConfig.RESOURCE).writeText(properties + "publicKey=key\n")
        System.setProperty("codepush.updatesUrl", "http://b/")
        try {
            assertEquals("http://b/app/", CodePushConfig.load(loader)?.appUrl)
        } finally {
            System.clearProperty("codepush.updatesUrl")
        }
    }
}
