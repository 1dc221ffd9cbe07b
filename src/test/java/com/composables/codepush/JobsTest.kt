/*
 * One test per job: publishing a store, downloading a patch over HTTP, keeping a healthy patch,
 * and the launcher picking the staged or the confirmed patch.
 */
package com.composables.codepush

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Exercises the four jobs end to end against a store that CodePushPublisher lays out in a
 * temporary folder. Each test publishes patches through the Fixture and lets a CodePushClient
 * download them into the fixture's data directory. It then reads the result back through
 * PatchStore or CodePushLauncher.pick. The launcher tests rely on call order: a pick starts a
 * patch, markHealthy confirms it, and later picks are checked against that state. The temporary
 * folder is removed after every test.
 */
class JobsTest {
    private val fixture = Fixture()
    /**
     * Names a core jar for base 1.0, so pick finds an installed jar for the core module that each
     * patch here replaces.
     */
    private val installed = listOf(File("app/core-1.0.jar"))

    @AfterTest
    fun clean() {
        fixture.root.deleteRecursively()
    }

    @Test
    fun `keygen and publish lay out a store that verifies`() {
        val appDirectory = fixture.publish(1, "core" to "patched core")
        val manifest = File(appDirectory, "1.0/1/manifest").readBytes()
        assertTrue(Signing.verify(manifest, File(appDirectory, "1.0/1/manifest.sig").readText(), fixture.keys.second))
        val jar = Manifest.parse(manifest.decodeToString()).replacements.single()
        assertEquals("patched core", File(appDirectory, "files/${jar.sha256}").readText())
        assertEquals("1", File(appDirectory, "1.0/latest").readText().trim())
    }

    @Test
    fun `the client downloads the newest patch over HTTP`() {
        // Port 0 lets the system choose a free loopback port, which is read back from
        // server.address to build the updates URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val file = File(fixture.store, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            // A length of -1 sends no body, so a missing store file gets an empty 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { body?.let(it::write) }
        }
        server.start()
        try {
            fixture.publish(1, "core" to "one")
            fixture.publish(2, "core" to "two")
            // The client is built without the fixture's fetch, so it reaches the store only over
            // this server.
            val config = fixture.config.copy(updatesUrl = "http://localhost:${server.address.port}/")
            val client = CodePushClient(config)
            assertEquals(2, client.downloadLatest())
            val jar = fixture.patchStore.installed("app", "1.0", fixture.keys.second).single().replacements.single()
            assertEquals("two", fixture.patchStore.file(jar.sha256).readText())
            assertEquals(2, client.readyPatch())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `markHealthy keeps the running patch`() {
        fixture.publish(1, "core" to "one")
        val client = fixture.client()
        client.downloadLatest()
        CodePushLauncher.pick(fixture.config, installed)
        client.markHealthy()
        assertEquals(1, CodePushLauncher.pick(fixture.config, installed)?.manifest?.patch)
    }

    @Test
    fun `the launcher picks the staged patch, and the confirmed one in tool mode`() {
        fixture.publish(1, "core" to "one")
        val client = fixture.client()
        client.downloadLatest()
        val update = CodePushLauncher.pick(fixture.config, installed)!!
        assertEquals(listOf("one"), update.jars.map(File::readText))
        client.markHealthy()
        fixture.publish(2, "core" to "two")
        client.downloadLatest()
        // With tool set, pick returns the confirmed patch 1 even though patch 2 is staged, and a
        // normal pick then takes patch 2.
        assertEquals(1, CodePushLauncher.pick(fixture.config, installed, tool = true)?.manifest?.patch)
        assertEquals(2, CodePushLauncher.pick(fixture.config, installed)?.manifest?.patch)
    }
}
