/*
 * Calls the top-level suspend functions behind PlatformApi directly inside runBlocking, against
 * the same seeded PlatformStandIn setup as PlatformApiTest. The server and the logged-in client
 * are shared for the whole class, so scans, environments, applications and plugins pile up across
 * tests. For that reason the tests make fresh random ids. Note that these functions take their
 * arguments in a different order from PlatformApi's, with the client usually second.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package com.galbevio.zap

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.nest.ApplicationService.Scan
import com.galbevio.nest.ScanResultMessages.BeforeScan
import com.galbevio.nest.ScanResultMessages.ScanAssetUploadRequest.AssetType
import com.galbevio.nest.ScanResultMessages.ScanResult
import com.galbevio.nest.json.Formatter
import com.galbevio.platform.PlatformStandIn
import com.galbevio.zap.extension.talon.client.AssetUploaderClient
import com.galbevio.zap.extension.talon.client.GalbeVioAWSClient
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import com.galbevio.zap.extension.talon.hawkscan.api.FeatureFlagNotEnabledException
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanException
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class PlatformFunctionsTest {
    companion object {
        lateinit var platform: PlatformStandIn
        lateinit var client: GalbeVioApiClient

        @BeforeAll
        @JvmStatic
        fun start() {
            platform = PlatformStandIn("stubs/platform-data.json").start(0)
            client = GalbeVioApiClient("test-api-key", platform.url, platform.url, AsyncJobScope())
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            client.cancel()
            platform.stop()
        }
    }

    /**
     * sendScanSimple posts msg to the scan path ending in path ("before", "error") and returns the
     * response body as JSON text. That text is merged into a Scan builder; the platform replies
     * with the stored scan record.
     */
    private suspend fun send(path: String, msg: com.google.protobuf.Message): Scan =
        Scan.newBuilder().also { Formatter.parser().merge(sendScanSimple(client, "app-web", path, msg), it) }.build()

    private suspend fun newScan(): String = UUID.randomUUID().toString().also {
        send("before", BeforeScan.newBuilder().setScanId(it).setEnv("Development").build())
    }

    @Test
    fun `finds the user and the organizations holding an application`() = runBlocking {
        val user = fetchUser(client)
        assertEquals("user-1", user.user.id)
        // The empty string stands for no scan policy. app-plain is held by org-plain only.
        assertEquals(listOf("org-plain"), fetchAllOrgApps(user, "app-plain", client, "").keys.map { it.organization.id })
        val orgApps = getAppOrgsByUserAsync(client, "app-web", "LOG4SHELL_SCANPOLICY")
        assertEquals(listOf("org-scripts"), orgApps.keys.map { it.organization.id })
    }

    @Test
    fun `resolves an environment, creating it once`() = runBlocking {
        val env = "qa-" + UUID.randomUUID()
        // The second call returns an equal record, which means the environment was found and not
        // created again. The count of one below confirms that.
        val created = resolveAppAndEnv("app-web", client, "", env)!!
        assertEquals(listOf("app-web", "org-scripts", env), listOf(created.applicationId, created.organizationId, created.env))
        assertEquals(created, resolveAppAndEnv("app-web", client, "", env))
        assertEquals(1, getAppOrgsByUserAsync(client, "app-web", "").values.flatten().count { it.env == env })
    }

    @Test
    fun `creates an application and lists the user's teams`() = runBlocking {
        // The platform gives the new application a random UUID id, so the lookup by that id must
        // yield exactly this one record.
        val app = createApplication("org-scripts", "New Site", "Dev", "team-1", client)
        assertEquals(listOf("New Site", "Dev", "org-scripts"), listOf(app.name, app.env, app.organizationId))
        assertEquals(listOf(app), getAppOrgsByUserAsync(client, app.applicationId, "").values.flatten())
        // Only teams that list user-1 as a member are returned, which in the seed data is team-1
        // alone.
        assertEquals(listOf("team-1"), fetchUserTeams("org-scripts", "user-1", client).map { it.id })
    }

    @Test
    fun `sends scan messages and returns the response body`() = runBlocking {
        val scanId = newScan()
        val scan = send("error", ScanResult.newBuilder().setScanId(scanId).build())
        assertEquals(listOf(scanId, "app-web", "error"), listOf(scan.id, scan.applicationId, scan.status))
    }

    @Test
    fun `fetches a scan's log URL`() = runBlocking {
        val scanId = newScan()
        val uploader = AssetUploaderClient(client, GalbeVioAWSClient(client.asyncScope), client.asyncScope)
        // Inside runBlocking the deferred can simply be awaited, instead of going through
        // blockAndTackle.
        uploader.uploadAssetAsync("app-web", "Development", scanId, AssetType.LOG, "the log".toByteArray()).await()
        assertEquals("the log", URL(fetchScanLogUrl(scanId, client)).readText())
    }

    @Test
    fun `fetches a scan's alerts`() = runBlocking {
        val result = fetchScanResults("scan-1", client).applicationScanResultsList.single()
        assertEquals("scan-1", result.scan.id)
        // Without filterPlugins, all four seeded alerts come back in stored order, including the
        // custom plugin 1000001.
        assertEquals(listOf("10010", "40012", "1000001", "custom-rule"), result.applicationAlertsList.map { it.pluginId })
    }

    @Test
    fun `gets the last scan id of an application`() = runBlocking {
        val scanId = newScan()
        assertEquals(scanId, getLastScanId("app-web", client))
    }

    @Test
    fun `lists custom plugins by organization or application`() = runBlocking {
        for (plugins in listOf(listCustomPlugins("org-scripts", client, null), listCustomPlugins(null, client, "app-web"))) {
            assertEquals("login-check.js", plugins.single { it.pluginId == 1000001L }.name)
        }
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking inside
        // it.
        assertThrows(HawkScanException::class.java) { runBlocking { listCustomPlugins(null, client, null) } }
        // runBlocking returns the value of its last expression. Without this Unit the test would
        // return the exception from assertThrows, and JUnit only runs test methods that return
        // void.
        Unit
    }

    @Test
    fun `registers a custom plugin when the organization has the feature`() = runBlocking {
        // The platform assigns ids from 1000000 upward, one above the largest existing id.
        val id = registerCustomPlugin("app-web", client, "top-level.js").toLong()
        assertTrue(id >= 1000000)
        assertEquals("top-level.js", listCustomPlugins("org-scripts", client, null).single { it.pluginId == id }.name)
        val before = listCustomPlugins("org-plain", client, null)
        assertThrows(FeatureFlagNotEnabledException::class.java) { runBlocking { registerCustomPlugin("app-plain", client, "x.js") } }
        // org-plain lacks CUSTOM_TEST_SCRIPTS, so its plugin list must be the same before and
        // after the refused registration.
        assertEquals(before, listCustomPlugins("org-plain", client, null))
    }

    @Test
    fun `checks a feature flag for an application`() = runBlocking {
        validateFeatureFlag("app-web", client, listOf("CUSTOM_TEST_SCRIPTS"), "scripts")
        assertThrows(FeatureFlagNotEnabledException::class.java) {
            runBlocking { validateFeatureFlag("app-plain", client, listOf("CUSTOM_TEST_SCRIPTS"), "scripts") }
        }
        Unit
    }
}
