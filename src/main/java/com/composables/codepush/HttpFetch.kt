/*
 * Performs one GET per call and returns the body on status 200. It maps 403 and 404 to null and
 * throws on every other status.
 */
package com.composables.codepush

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Fetches the body of a URL over HTTP, or null when the server answers 403 or 404. Any other
 * status fails.
 */
class HttpFetch(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
) : (String) -> ByteArray? {
    override fun invoke(url: String): ByteArray? {
        val response = client.send(
            HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMinutes(2)).header("Cache-Control", "no-cache").build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        return when (response.statusCode()) {
            200 -> response.body()
            // A 403 is treated like a 404, as if nothing were published at that URL.
            404, 403 -> null
            else -> error("GET $url failed with ${response.statusCode()}")
        }
    }
}
