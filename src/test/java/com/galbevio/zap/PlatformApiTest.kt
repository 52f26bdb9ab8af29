/*
 * Runs PlatformApi's blocking calls end to end against a PlatformStandIn HTTP server that is
 * seeded once per class from a JSON data file. The companion object starts the server, logs a
 * GalbeVioApiClient in with the seeded API key, and builds an AssetUploaderClient on that client's
 * async scope. Every test shares these objects, so anything one test writes (scans, environments,
 * plugins, a rotated token) stays visible to later tests. That is why the tests use fresh UUID
 * scan ids and environment names rather than fixed ones. Teardown cancels the client before it
 * stops the server.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package com.galbevio.zap

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.hawk.Utils.filterPlugins
import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.ScanResultMessages.BeforeScan
import com.galbevio.nest.ScanResultMessages.ScanAssetUploadRequest.AssetType
import com.galbevio.nest.ScanResultMessages.ScanResult
import com.galbevio.platform.PlatformStandIn
import com.galbevio.zap.extension.talon.client.AssetUploaderClient
import com.galbevio.zap.extension.talon.client.GalbeVioAWSClient
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import com.galbevio.zap.extension.talon.hawkscan.api.FeatureFlagNotEnabledException
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanException
import com.galbevio.zap.extension.talon.hawkscan.api.HawkStatusCodeException
import com.galbevio.zap.extension.talon.hawkscan.api.InvalidAppIdException
import com.galbevio.zap.extension.talon.hawkscan.api.InvalidPluginException
import com.galbevio.zap.extension.talon.hawkscan.api.ScanPolicyException
import com.nimbusds.jwt.SignedJWT
import io.ktor.client.features.ClientRequestException
import io.ktor.http.HttpStatusCode
import java.io.File
import java.net.URL
import java.util.Base64
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class PlatformApiTest {
    companion object {
        lateinit var platform: PlatformStandIn
        lateinit var client: GalbeVioApiClient
        lateinit var uploader: AssetUploaderClient

        @BeforeAll
        @JvmStatic
        fun start() {
            // start(0) binds a free loopback port, and platform.url reads that port from the
            // running server, so the URL can only be taken after start.
            platform = PlatformStandIn("stubs/platform-data.json").start(0)
            // The constructor logs in at once (see the unknown-key test, which fails inside the
            // constructor), so the client already holds a token when the tests run.
            client = GalbeVioApiClient("test-api-key", platform.url, platform.url, AsyncJobScope())
            uploader = AssetUploaderClient(client, GalbeVioAWSClient(client.asyncScope), client.asyncScope)
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            client.cancel()
            platform.stop()
        }
    }

    /**
     * Sends a BeforeScan under a random id and returns that id. PlatformStandIn appends the scan
     * with status "before", so it becomes the newest scan of the application; an appId the
     * platform doesn't know gives 404.
     */
    private fun newScan(appId: String = "app-web"): String = UUID.randomUUID().toString().also {
        PlatformApi.sendBeforeScan(appId, BeforeScan.newBuilder().setScanId(it).setEnv("Development").build(), client)
    }

    /**
     * getScanLogUrl answers with a presigned URL that needs no bearer token, so a plain URL read
     * works. It returns the last bytes uploaded as the LOG asset of that scan.
     */
    private fun log(scanId: String) = URL(PlatformApi.getScanLogUrl(scanId, client)).readText()

    @Test
    fun `logs in with the API key and holds a signed token for the user`() {
        // Both accessors should give the same token. Its subject comes from the seeded user, and
        // the platform signs it to expire one hour after login, so the expiry check holds for the
        // whole run.
        val claims = SignedJWT.parse(client.getJwtTokenObj().token).jwtClaimsSet
        assertEquals("user-1", claims.subject)
        assertTrue(claims.expirationTime.after(Date()))
        assertEquals("user-1", SignedJWT.parse(client.jwtToken.value).jwtClaimsSet.subject)
    }

    @Test
    fun `finds the organizations holding an application and checks the policy`() {
        // The keys carry the organization and the values its applications. In the seed data only
        // org-scripts holds app-web, and one of its applications has the Development environment.
        val orgApps = PlatformApi.getAppOrgsByUserAsync("app-web", client, "LOG4SHELL_SCANPOLICY")!!
        assertEquals(listOf("org-scripts"), orgApps.keys.map { it.organization.id })
        assertTrue(orgApps.values.flatten().map { it.env }.contains("Development"))
    }

    @Test
    fun `resolves an environment, creating it once`() {
        val env = "qa-" + UUID.randomUUID()
        // The environment name is random, so it can't exist yet and has to be created. The
        // platform copies the existing app-web record with the new env set, which keeps its name
        // "Web Shop".
        val created = PlatformApi.resolveAppAndEnv("app-web", env, client)!!
        assertEquals(listOf("app-web", "Web Shop", env), listOf(created.applicationId, created.name, created.env))
        val encoded = PlatformApi.validateApplicationAndEnvironment("app-web", env, client)
        // validateApplicationAndEnvironment returns the Application as Base64-encoded protobuf
        // bytes. It must equal the record created just above, which shows that the second lookup
        // found that record and created none.
        assertEquals(created, Application.parseFrom(Base64.getDecoder().decode(encoded)))
        // Exactly one entry with this env means the two calls above created the environment only
        // once.
        assertEquals(1, PlatformApi.getAppOrgs("app-web", client).values.flatten().count { it.env == env })
    }

    @Test
    fun `sends before and error scan messages`() {
        val scanId = newScan()
        // The error message only changes the status of the scan that newScan created. The
        // application and environment stay as the before message set them; without that earlier
        // before message the platform gives 404.
        PlatformApi.sendErrorScan("app-web", ScanResult.newBuilder().setScanId(scanId).build(), client)
        val scan = PlatformApi.getScanResults(scanId, client)!!.getApplicationScanResults(0).scan
        assertEquals(listOf("app-web", "Development", "error"), listOf(scan.applicationId, scan.env, scan.status))
    }

    @Test
    fun `uploads a scan asset as bytes and as a file`() {
        val scanId = newScan()
        val sent = uploader.uploadAssetAsync("app-web", "Development", scanId, AssetType.LOG, "from bytes".toByteArray())
        // uploadAssetAsync returns a deferred result; blockAndTackle waits for it on the client's
        // scope before the log is read.
        assertEquals(HttpStatusCode.OK, client.asyncScope.blockAndTackle(sent).value!!.status)
        assertEquals("from bytes", log(scanId))
        val file = File.createTempFile("scan", ".log").apply { writeText("from a file"); deleteOnExit() }
        // The file upload writes to the same scan and asset type, so it replaces the bytes sent
        // from memory. This is why the log now reads the file's text.
        val uploaded = uploader.uploadFileAssetAsync("app-web", "Development", scanId, AssetType.LOG, file)
        // The file upload's result is a pair whose first element is the HTTP status code, not a
        // response object.
        assertEquals(200, client.asyncScope.blockAndTackle(uploaded).value!!.first)
        assertEquals("from a file", log(scanId))
    }

    @Test
    fun `gets a scan's log URL`() {
        val scanId = newScan()
        client.asyncScope.blockAndTackle(
            uploader.uploadAssetAsync("app-web", "Development", scanId, AssetType.LOG, "the log".toByteArray())
        )
        assertEquals("the log", log(scanId))
    }

    @Test
    fun `gets a scan's alerts and splits standard from custom ones`() {
        val result = PlatformApi.getScanResults("scan-1", client)!!.applicationScanResultsList.single()
        assertEquals("scan-1", result.scan.id)
        // The seeded alerts of scan-1 are, in order, "10010", "40012", "1000001" and
        // "custom-rule". The default filterPlugins drops only "1000001" and filterPlugins(true)
        // keeps only that one, so the non-numeric "custom-rule" counts with the standard alerts.
        assertEquals(listOf("10010", "40012", "custom-rule"), result.applicationAlertsList.filterPlugins().map { it.pluginId })
        assertEquals(listOf("1000001"), result.applicationAlertsList.filterPlugins(true).map { it.pluginId })
    }

    @Test
    fun `gets the last scan id of an application`() {
        val scanId = newScan()
        // This holds only because newScan appended this scan after all the others, which makes it
        // the latest scan of app-web.
        assertEquals(scanId, PlatformApi.getLastScanId("app-web", client))
    }

    @Test
    fun `lists custom plugins by organization or application`() {
        // app-web belongs to org-scripts, so the lookup by organization and the lookup by
        // application must both find the seeded plugin 1000001.
        for (plugins in listOf(
            PlatformApi.listCustomPlugins(organizationId = "org-scripts", apiClient = client)!!,
            PlatformApi.listCustomPlugins(applicationId = "app-web", apiClient = client)!!
        )) {
            assertEquals("login-check.js", plugins.single { it.pluginId == 1000001L }.name)
        }
    }

    @Test
    fun `registers a custom plugin`() {
        // The id comes back as a string. The platform gives one more than the largest plugin id in
        // any organization, and never less than 1000000, so the result is at least 1000000 even
        // after earlier registrations.
        val id = PlatformApi.registerCustomPlugin("app-web", "new-check.js", client)!!.toLong()
        assertTrue(id >= 1000000)
        val plugins = PlatformApi.listCustomPlugins(organizationId = "org-scripts", apiClient = client)!!
        assertEquals("new-check.js", plugins.single { it.pluginId == id }.name)
    }

    @Test
    fun `verifies custom plugin ids`() {
        assertDoesNotThrow { PlatformApi.verifyPluginIds("app-web", listOf(1000001L), client) }
        // Id 42 is not registered in app-web's organization. The verify route answers 400, which
        // comes out as InvalidPluginException.
        assertThrows(InvalidPluginException::class.java) { PlatformApi.verifyPluginIds("app-web", listOf(42L), client) }
    }

    @Test
    fun `checks a feature flag for an application`() {
        // Per the seed data, app-web's organization has CUSTOM_TEST_SCRIPTS and app-plain's
        // organization does not. "scripts" is passed through as given.
        assertDoesNotThrow { PlatformApi.validateFeatureFlag("app-web", listOf("CUSTOM_TEST_SCRIPTS"), "scripts", client) }
        assertThrows(FeatureFlagNotEnabledException::class.java) {
            PlatformApi.validateFeatureFlag("app-plain", listOf("CUSTOM_TEST_SCRIPTS"), "scripts", client)
        }
    }

    // Error paths

    @Test
    fun `an unknown API key is refused`() {
        val e = assertThrows(ClientRequestException::class.java) {
            // The constructor logs in at once, so an unknown key fails right here with the login
            // route's 401.
            GalbeVioApiClient("unknown-key", platform.url, platform.url, AsyncJobScope())
        }
        assertEquals(HttpStatusCode.Unauthorized, e.response.status)
    }

    @Test
    fun `a refused token is refreshed and the request sent again`() {
        val oldToken = client.jwtToken.value
        // After rotation every token issued earlier fails the signature check and gets 401. The
        // client must log in again and repeat the call, so it ends up holding a different token,
        // which later tests go on using.
        platform.rotateSigningKey()
        assertEquals("scan-1", PlatformApi.getScanResults("scan-1", client)!!.getApplicationScanResults(0).scan.id)
        assertNotEquals(oldToken, client.jwtToken.value)
    }

    @Test
    fun `a missing resource becomes HawkStatusCodeException`() {
        // The platform answers 404 for an unknown scan id, and that status comes back on the
        // exception.
        val e = assertThrows(HawkStatusCodeException::class.java) { PlatformApi.getScanResults("no-such-scan", client) }
        assertEquals(HttpStatusCode.NotFound, e.status)
    }

    @Test
    fun `an application in none of the user's organizations is invalid`() {
        // An application that no organization of the user holds raises InvalidAppIdException
        // instead of returning an empty map.
        assertThrows(InvalidAppIdException::class.java) { PlatformApi.getAppOrgs("no-such-app", client) }
    }

    @Test
    fun `a policy needing a feature the organization lacks is refused`() {
        assertThrows(ScanPolicyException::class.java) {
            // app-plain's organization lacks the feature this policy needs, so resolving fails
            // even though the application exists.
            PlatformApi.resolveAppAndEnv("app-plain", "Production", client, "LOG4SHELL_SCANPOLICY")
        }
    }

    @Test
    fun `registering a plugin without CUSTOM_TEST_SCRIPTS sends no request`() {
        val before = PlatformApi.listCustomPlugins(organizationId = "org-plain", apiClient = client)
        assertThrows(FeatureFlagNotEnabledException::class.java) {
            PlatformApi.registerCustomPlugin("app-plain", "blocked.js", client)
        }
        // The list is unchanged, which shows the feature check failed before any plugin was
        // posted.
        assertEquals(before, PlatformApi.listCustomPlugins(organizationId = "org-plain", apiClient = client))
    }

    @Test
    fun `listing plugins needs an organization or application id`() {
        // With neither organizationId nor applicationId given there is nothing to look up, so the
        // call throws.
        assertThrows(HawkScanException::class.java) { PlatformApi.listCustomPlugins(apiClient = client) }
    }
}
