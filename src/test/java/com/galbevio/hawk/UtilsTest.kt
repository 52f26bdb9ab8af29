/*
 * Tests the scanner's Utils helpers against real sockets and a local HttpServer. The areas covered
 * are waiting for ports and targets, picking free ports, splitting plugin alerts, checking
 * policies and features across organizations, and small string, regex and zip helpers. Each test
 * builds its own fixtures; only the AsyncJobScope is shared by the whole class.
 */
package com.galbevio.hawk

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.hawk.Utils.filterPlugins
import com.galbevio.nest.ApplicationService.ApplicationAlert
import com.galbevio.nest.UserMessages.Feature
import com.galbevio.nest.UserMessages.UserOrganization
import com.galbevio.zap.extension.talon.client.BasicHttpClient
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import com.galbevio.zap.extension.talon.hawkscan.api.FeatureFlagNotEnabledException
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanTargetNotFoundException
import com.galbevio.zap.extension.talon.hawkscan.api.ScanPolicyException
import com.galbevio.zap.extension.talon.hawkscan.api.UnsupportedException
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.util.zip.ZipInputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@ExperimentalCoroutinesApi
class UtilsTest {
    private val asyncScope = AsyncJobScope()

    @Test
    fun `waits for the proxy socket and for the target with each request method`() {
        // The handler records each request as its method, a space and its body, so the assertion
        // can tell the methods apart.
        val requests = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestBody.readBytes().decodeToString()}")
            // Two values under one header name check that repeated headers are each rendered on
            // their own line.
            exchange.responseHeaders.add("X-Test", "one")
            exchange.responseHeaders.add("X-Test", "two")
            // A length of -1 tells HttpServer that no body follows, which matches the 204 status.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val host = "http://127.0.0.1:${server.address.port}"
            // The server's port is already bound, so the socket wait returns at once.
            Utils.waitZAPSocketToBecomeAvailable(server.address.port, "127.0.0.1")
            Utils.waitForTargetToBeAvailable(asyncScope, host, "/health")
            // The lowercase post is expected to go out as POST, with user=a as its body.
            Utils.waitForTargetToBeAvailable(asyncScope, host, "/login", "user=a", "post", timeout = 5_000)
            Utils.waitForTargetToBeAvailable(asyncScope, host, "/login", requestType = "PUT")
            // The list holds one entry per call, in order. The PUT call is expected to be recorded
            // as a POST with an empty body.
            assertEquals(listOf("GET ", "POST user=a", "POST "), requests)
            val headers = BasicHttpClient(asyncScope, GalbeVioApiClient.defaultHttpClient()).get("$host/h") { headerString() }
            assertTrue(headers.startsWith("$host/h\nNo Content\n"))
            // HttpServer normalises header names to an uppercase first letter and a lowercase
            // rest, hence X-test.
            assertTrue(headers.contains("X-test: one\nX-test: two"), headers)
            assertThrows(UnsupportedException::class.java) {
                // DELETE is not an accepted request type.
                Utils.waitForTargetToBeAvailable(asyncScope, host, requestType = "DELETE")
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `an unreachable target or socket fails`() {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // connections to it are refused.
        val port = ServerSocket(0).use { it.localPort }
        val notFound = assertThrows(HawkScanTargetNotFoundException::class.java) {
            Utils.waitForTargetToBeAvailable(asyncScope, "http://127.0.0.1:$port")
        }
        // This is the default category of HawkScanTargetNotFoundException.
        assertEquals("app-discovery.host-not-available", notFound.category)
        val threads = Thread.activeCount()
        assertThrows(HawkScanTargetNotFoundException::class.java) {
            // With pollDelay 0 and a 500 ms timeout, many attempts run in quick succession.
            Utils.waitForTargetToBeAvailable(asyncScope, "http://127.0.0.1:$port", pollDelay = 0, timeout = 500)
        }
        // Each attempt's HTTP client is closed, so polling leaves no engine threads behind.
        assertTrue(Thread.activeCount() < threads + 50, "${Thread.activeCount()} threads")
        assertThrows(IOException::class.java) {
            // The socket wait reports its timeout as an IOException, not as the target exception.
            Utils.waitZAPSocketToBecomeAvailable(port, "127.0.0.1", pollDelay = 10, timeout = 100)
        }
    }

    @Test
    fun `finds a free local port and refuses a bad range`() {
        // The socket stays bound on localhost for the whole block, so its port is reported as
        // taken. findTcpPort must then return a later port within the next 20.
        ServerSocket(0, 50, java.net.InetAddress.getByName("localhost")).use { taken ->
            assertFalse(Utils.localhostPortAvailable(taken.localPort))
            val port = Utils.findTcpPort(taken.localPort, taken.localPort + 20)
            assertTrue(port > taken.localPort && Utils.localhostPortAvailable(port))
        }
        // A range whose start exceeds its end is rejected, and so is a range starting at 80.
        assertThrows(IllegalArgumentException::class.java) { Utils.findTcpPort(9000, 8000) }
        assertThrows(IllegalArgumentException::class.java) { Utils.findTcpPort(80, 9000) }
    }

    @Test
    fun `splits standard from custom script alerts`() {
        // Ids from 1000000 up count as custom script ids and 999999 counts as standard. The
        // non-numeric abc falls on the standard side, and both lists keep their input order.
        val alerts = listOf("10020", "999999", "1000000", "2000001", "abc").map {
            ApplicationAlert.newBuilder().setPluginId(it).build()
        }
        assertEquals(listOf("10020", "999999", "abc"), alerts.filterPlugins().map { it.pluginId })
        assertEquals(listOf("1000000", "2000001"), alerts.filterPlugins(isCustomScriptId = true).map { it.pluginId })
    }

    @Test
    fun `policies and features are checked against every organization`() {
        // Besides the given features, all enabled, every organization built here also carries
        // CUSTOM_TEST_SCRIPTS switched off.
        fun org(vararg features: String) = UserOrganization.newBuilder()
            .addAllFeatures(features.map { Feature.newBuilder().setName(it).setEnabled(true).build() })
            .addFeatures(Feature.newBuilder().setName("CUSTOM_TEST_SCRIPTS").setEnabled(false))
            .build()
        // DEFAULT needs no feature, while LOG4SHELL_SCANPOLICY needs a feature that OTHER is not.
        assertTrue(Utils.isAllowedPolicy("DEFAULT", listOf()))
        assertFalse(Utils.isAllowedPolicy("LOG4SHELL_SCANPOLICY", listOf("OTHER")))
        // With no policy there is nothing to check, and null comes back.
        assertNull(Utils.validatePolicyByOrganizations(null, setOf(org())))
        assertEquals(Unit, Utils.validatePolicyByOrganizations("LOG4SHELL_SCANPOLICY", setOf(org("LOG4SHELL"))))
        assertThrows(ScanPolicyException::class.java) {
            // A single organization without LOG4SHELL is enough to fail the check.
            Utils.validatePolicyByOrganizations("LOG4SHELL_SCANPOLICY", setOf(org("LOG4SHELL"), org()))
        }
        Utils.validateFeatureByOrganizations(listOf("A"), setOf(org("A", "B")), "a")
        assertThrows(FeatureFlagNotEnabledException::class.java) {
            // A feature that is present but disabled counts as not enabled.
            Utils.validateFeatureByOrganizations(listOf("CUSTOM_TEST_SCRIPTS"), setOf(org("A")), "custom test scripts")
        }
    }

    @Test
    fun `small scanner helpers`() {
        assertEquals("1.0.0", Utils.hawkScanVersion())
        assertTrue(Utils.architecture() in setOf("amd64", "arm64"))
        assertTrue(java.io.File(Utils.jarLocation(UtilsTest::class)).isDirectory)
        // The port part keeps its colon and is empty when the URI names no port.
        assertEquals(":8080", Utils.portPart(URI("http://a:8080/x")))
        assertEquals("", Utils.portPart(URI("http://a/x")))
        // The empty token is expected to be ignored rather than masking between every character.
        assertEquals("key=******** and ********", Utils.redact("key=s3cret and s3cret", listOf("s3cret", "")))
        assertEquals("GALBEVIO_HOST", Utils.shMacro("HOST"))
        // Matching is case-insensitive, and dot crosses the newline.
        assertTrue(Utils.getRegexDotAll("foo.*bar").matcher("FOO\nBAR").matches())
        val negated = Utils.getRegexDotAll("foo", negate = true)
        // A negated pattern matches whatever the pattern does not fully match: foobar is not foo,
        // while FOO is foo when case is ignored.
        assertTrue(negated.matcher("foobar").matches())
        assertFalse(negated.matcher("FOO").matches())
        // The zip is read back to check that its first entry has the given name and data.
        val zip = ZipInputStream(ByteArrayInputStream(Utils.createSingleEntryZip("log.txt", "data".toByteArray())))
        assertEquals("log.txt", zip.nextEntry!!.name)
        assertEquals("data", zip.readBytes().decodeToString())
    }
}
