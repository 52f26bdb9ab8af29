/*
 * Runs each GalbeVioApiClient response parser against a local HttpServer that answers any path /N
 * with status N and one shared JSON body. It checks the field each message picks from that body,
 * and the errors raised for a 404 and for rejected plugin ids.
 */
package com.galbevio.zap

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.ApplicationService.ListApplicationAlertsResponse
import com.galbevio.nest.ApplicationService.ListApplicationsResponse
import com.galbevio.nest.OrganizationMessages.CreateOrUpdatePluginResponse
import com.galbevio.nest.OrganizationMessages.PluginsResponse
import com.galbevio.nest.ScanResultMessages.ScanAssetDownloadResponse
import com.galbevio.nest.UserMessages.UserResponse
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import com.galbevio.zap.extension.talon.hawkscan.api.HawkStatusCodeException
import com.galbevio.zap.extension.talon.hawkscan.api.InvalidPluginException
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ParseResponsesTest {
    /**
     * The body holds one field for each target message plus an unknown extra key, so every parser
     * must skip the keys its message lacks.
     */
    private val body = """{"applicationId":"app-1","url":"http://log","pluginId":"7","applications":[{"env":"dev"}],
        "plugins":[{"name":"p"}],"user":{"id":"u1"},"applicationScanResults":[{"scan":{"id":"s1"}}],"extra":true}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val code = exchange.requestURI.path.removePrefix("/").toInt()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The requests below use absolute URLs, so the client's base URLs stay empty.
     */
    private val client = GalbeVioApiClient("key", "", "", AsyncJobScope(), autoRefresh = false)

    /**
     * Runs block with the client as receiver on the response for the given status, and blocks
     * until it finishes.
     */
    private fun <T> withResponse(code: Int, block: suspend GalbeVioApiClient.(HttpResponse) -> T): T = runBlocking {
        client.block(client.httpClient.get("http://127.0.0.1:${server.address.port}/$code"))
    }

    @AfterAll
    fun stop() = server.stop(0)

    @Test
    fun `each platform response is read into its message after its status is checked`() {
        assertEquals("dev", withResponse(200) { parseApplicationResponse(it, ListApplicationsResponse.getDefaultInstance()) }.getApplications(0).env)
        assertEquals("app-1", withResponse(200) { parseCreateApplicationEnvironmentResponse(it, Application.getDefaultInstance()) }.applicationId)
        // pluginId arrives as the JSON string "7" and is read as the int64 value 7.
        assertEquals(7L, withResponse(200) { parseCreateCustomPluginIdResponse(it, CreateOrUpdatePluginResponse.getDefaultInstance()) }.pluginId)
        assertEquals("p", withResponse(200) { parseCustomPluginsResponse(it, PluginsResponse.getDefaultInstance()) }.getPlugins(0).name)
        assertEquals("s1", withResponse(200) { parseLastScanIdResponse(it, ListApplicationAlertsResponse.getDefaultInstance()) }.getApplicationScanResults(0).scan.id)
        assertEquals("s1", withResponse(200) { parseScanByIdResponse(it, ListApplicationAlertsResponse.getDefaultInstance()) }.getApplicationScanResults(0).scan.id)
        assertEquals("http://log", withResponse(200) { parseScanLogUrlResponse(it, ScanAssetDownloadResponse.getDefaultInstance()) }.url)
        assertEquals("u1", withResponse(200) { parseUserResponse(it, UserResponse.getDefaultInstance()) }.user.id)
        // readScanSimpleBody is expected to return the body even for status 500.
        assertEquals(body, withResponse(500) { readScanSimpleBody(it) })
        // A 204 passes plugin-id verification without throwing.
        withResponse(204) { verifyCustomPluginIds(it) }
    }

    @Test
    fun `a missing resource or rejected plugin ids are errors`() {
        val notFound = assertThrows(HawkStatusCodeException::class.java) {
            withResponse(404) { parseUserResponse(it, UserResponse.getDefaultInstance()) }
        }
        // The exception keeps the response status.
        assertEquals(HttpStatusCode.NotFound, notFound.status)
        // A 400 on plugin-id verification becomes InvalidPluginException rather than a status
        // exception.
        assertThrows(InvalidPluginException::class.java) { withResponse(400) { verifyCustomPluginIds(it) } }
    }
}
