/*
 * Checks the response parser functions. Each parser is built from a message's default instance and
 * takes an Apache SimpleHttpResponse; it first checks that the status is 2xx and only then parses
 * the JSON body into that message type. One shared body carries the fields of every message type
 * plus an unknown field, so each parser must keep only its own fields and ignore the rest. Small
 * helpers (ResponseValidator, BodyTextSelector, the isEmpty predicates) are checked in the same
 * test.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.ApplicationService.ListApplicationAlertsResponse
import com.galbevio.nest.ApplicationService.ListApplicationsResponse
import com.galbevio.nest.OrganizationMessages.CreateOrUpdatePluginResponse
import com.galbevio.nest.OrganizationMessages.PluginsResponse
import com.galbevio.nest.ScanResultMessages.ScanAssetDownloadResponse
import com.galbevio.nest.TeamMessages.ListTeamsResponse
import com.galbevio.nest.UserMessages.UserResponse
import com.google.protobuf.GeneratedMessageV3
import org.apache.hc.client5.http.HttpResponseException
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.core5.http.ContentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResponseParsersTest {
    private fun response(code: Int, json: String) = SimpleHttpResponse.create(code, json, ContentType.APPLICATION_JSON)

    @Test
    fun `each parser reads its message from a checked response`() {
        // "unknownField" belongs to none of the messages. Every parser must skip it; if a parser
        // refused unknown fields, its assertion would throw.
        val body = """{"applicationId":"app-1","env":"dev","url":"http://log","pluginId":"1000001",
            "applications":[{"applicationId":"app-1"}],"plugins":[{"pluginId":"1000001"}],"teams":[{"id":"t1"}],
            "user":{"id":"u1"},"applicationScanResults":[{"scan":{"id":"s1"}}],"unknownField":1}"""
        // The expected value for LastScanIdResponseParser is what ScanByIdResponseParser makes of
        // the same body, so the test only claims that the two parsers agree.
        val parsers = listOf<Pair<(SimpleHttpResponse) -> GeneratedMessageV3, GeneratedMessageV3>>(
            ApplicationResponseParser(ListApplicationsResponse.getDefaultInstance()) to
                ListApplicationsResponse.newBuilder().addApplications(Application.newBuilder().setApplicationId("app-1")).build(),
            CreateApplicationResponseParser(Application.getDefaultInstance()) to
                Application.newBuilder().setApplicationId("app-1").setEnv("dev").build(),
            CreateApplicationEnvironmentResponseParser(Application.getDefaultInstance()) to
                Application.newBuilder().setApplicationId("app-1").setEnv("dev").build(),
            CreateCustomPluginIdResponseParser(CreateOrUpdatePluginResponse.getDefaultInstance()) to
                CreateOrUpdatePluginResponse.newBuilder().setPluginId(1000001).build(),
            LastScanIdResponseParser(ListApplicationAlertsResponse.getDefaultInstance()) to
                ScanByIdResponseParser(ListApplicationAlertsResponse.getDefaultInstance()).invoke(response(200, body)),
            PluginsResponseParser(PluginsResponse.getDefaultInstance()) to
                PluginsResponse.newBuilder().addPlugins(com.galbevio.nest.OrganizationMessages.Plugin.newBuilder().setPluginId(1000001)).build(),
            ScanLogUrlResponseParser(ScanAssetDownloadResponse.getDefaultInstance()) to
                ScanAssetDownloadResponse.newBuilder().setUrl("http://log").build(),
            UserResponseParser(UserResponse.getDefaultInstance()) to
                UserResponse.newBuilder().setUser(com.galbevio.nest.UserMessages.User.newBuilder().setId("u1")).build(),
            UserTeamsResponseParser(ListTeamsResponse.getDefaultInstance()) to
                ListTeamsResponse.newBuilder().addTeams(com.galbevio.nest.TeamMessages.Team.newBuilder().setId("t1")).build(),
        )
        // Each parser gets a new 200 response because the body content of a response may be
        // consumed when read.
        parsers.forEach { (parser, expected) -> assertEquals(expected, parser(response(200, body))) }
        // Index 4 is the LastScanId pair. This line makes sure its expected message really holds
        // scan s1, and not an empty message that any parser would match.
        assertEquals("s1", (parsers[4].second as ListApplicationAlertsResponse).applicationScanResultsList[0].scan.id)

        val ok = response(204, "text")
        // 204 is accepted too, so any 2xx passes, and the validator returns the very same response
        // object.
        assertSame(ok, ResponseValidator(ok))
        // BodyTextSelector does no status check: it returns the body of a 500 response as it is.
        assertEquals("text", BodyTextSelector(response(500, "text")))
        assertTrue(PlatformApiGetAppOrgsIsEmpty(listOf()))
        assertFalse(PlatformApiFetchAndValidateAppsByOrgIsEmpty(listOf(Application.getDefaultInstance())))
    }

    @Test
    fun `a response outside 2xx is refused before it is parsed`() {
        // The exception carries the refused status code.
        val notFound = assertThrows(HttpResponseException::class.java) { ResponseValidator(response(404, "{}")) }
        assertEquals(404, notFound.statusCode)
        assertThrows(HttpResponseException::class.java) {
            // A 302 redirect is refused like any other status outside 2xx.
            UserResponseParser(UserResponse.getDefaultInstance()).invoke(response(302, "{}"))
        }
        assertThrows(HttpResponseException::class.java) {
            // The body is not JSON, yet the error is HttpResponseException rather than a parse
            // error, which shows the status is checked before the body is read.
            ApplicationResponseParser(ListApplicationsResponse.getDefaultInstance()).invoke(response(500, "not json"))
        }
    }
}
