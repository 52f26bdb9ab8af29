/*
 * Calls the platform REST API for scans, applications, environments, teams and custom test
 * scripts. Each `*Async` function sends one GET or POST through `apiClient` and returns the
 * `Deferred`, with a protobuf result template (or a mapping lambda) and a retry flag. The blocking
 * functions wait on `apiClient.asyncScope` with `blockAndTackle`, throw `result.error` when it is
 * set, and otherwise return `result.value`. Many calls first resolve the application to
 * organizations: `getAppOrgs` → `getAppOrgsByUserAsync` fetches `/user`, then
 * `fetchAppsByOrganizations` looks up the application id in each of the user's organizations, and
 * organizations with no match are dropped. The plugin, last-scan and feature-check functions then
 * act on the first organization left in that map.
 */
package com.galbevio.zap

import com.google.protobuf.Message
import com.galbevio.hawk.Utils
import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.ApplicationService.ListApplicationAlertsResponse
import com.galbevio.nest.ApplicationService.ListApplicationsResponse
import com.galbevio.nest.ApplicationService.NewApplicationEnvRequest
import com.galbevio.nest.ApplicationService.NewApplicationRequest
import com.galbevio.nest.OrganizationMessages.CreateOrUpdatePluginResponse
import com.galbevio.nest.OrganizationMessages.Plugin
import com.galbevio.nest.OrganizationMessages.PluginIdsRequest
import com.galbevio.nest.OrganizationMessages.PluginToOrganizationRequest
import com.galbevio.nest.OrganizationMessages.PluginsResponse
import com.galbevio.nest.ScanResultMessages
import com.galbevio.nest.ScanResultMessages.ScanAssetDownloadResponse
import com.galbevio.nest.TeamMessages.ListTeamsResponse
import com.galbevio.nest.UserMessages.UserOrganization
import com.galbevio.nest.UserMessages.UserResponse
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanException
import com.galbevio.zap.extension.talon.hawkscan.api.InvalidAppIdException

import java.util.Base64

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Blocking wrappers around GalbeVioApiClient. Each synchronous function waits on the client's
 * asyncScope, and most rethrow the request error.
 */
object PlatformApi {
    /**
     * Posts the protobuf message to `/scan/{applicationId}/before` and returns the response as
     * text.
     */
    @ExperimentalCoroutinesApi
    fun sendBeforeScan(
        applicationId: String,
        beforeScan: ScanResultMessages.BeforeScan,
        apiClient: GalbeVioApiClient
    ): String? = sendScanSimple(applicationId, beforeScan, apiClient, "before")

    @ExperimentalCoroutinesApi
    fun sendErrorScan(
        applicationId: String,
        errorScanResult: ScanResultMessages.ScanResult,
        apiClient: GalbeVioApiClient
    ) = sendScanSimple(applicationId, errorScanResult, apiClient, "error")

    /**
     * Builds the URI from the two ids, for example applicationId "abc" and path "error" give
     * "/scan/abc/error". The response is turned into a string with `toString()` rather than parsed
     * into a result template. A set error is thrown before the value is read.
     */
    @ExperimentalCoroutinesApi
    fun sendScanSimple(
        applicationId: String,
        msg: Message,
        apiClient: GalbeVioApiClient,
        path: String
    ): String? {
        val asyncScope = apiClient.asyncScope

        return asyncScope.blockAndTackle(
            apiClient.postAsync(
                uri = "/scan/$applicationId/$path",
                postBody = msg
            ) { response -> response.toString() }
        ).let { result ->
            result.error?.let { throw it }
            result.value
        }
    }

    @ExperimentalCoroutinesApi
    fun validateApplicationAndEnvironment(
        applicationId: String,
        environment: String,
        apiClient: GalbeVioApiClient,
        policyName: String? = null
    ): String? {
        // A null from `resolveAppAndEnv` passes straight through. Otherwise the whole
        // `Application` message is serialized to protobuf bytes and returned as Base64 text.
        val resolvedApp = resolveAppAndEnv(applicationId, environment, apiClient, policyName) ?: return null

        return Base64.getEncoder().encodeToString(resolvedApp.toByteArray())
    }

    /**
     * Searches the apps of every matching organization, flattened together, and returns the first
     * whose `env` equals `environment` by exact String equality. If none matches, it creates that
     * environment under `applicationId` with a blocking POST and throws on error. It returns null
     * when the user lookup yields no value.
     */
    @ExperimentalCoroutinesApi
    fun resolveAppAndEnv(
        applicationId: String,
        environment: String,
        apiClient: GalbeVioApiClient,
        policyName: String? = null,
    ): Application? {
        val asyncScope = apiClient.asyncScope

        val allOrgApps = getAppOrgsByUserAsync(applicationId, apiClient, policyName) ?: return null

        // The returned map has already had organizations with no matching app removed. An empty
        // map therefore means the id matched nothing, and null is returned instead of creating an
        // environment for an unknown application.
        if (allOrgApps.isEmpty()) {
            return null
        }

        // See if the application and environment are valid
        // for the organization
        allOrgApps.values
            .flatten()
            .firstOrNull { app -> app.env == environment }
            ?.also { return it }

        // if it's not create it
        return asyncScope.blockAndTackle(
            createApplicationEnvironmentAsync(
                applicationId = applicationId,
                environment = environment,
                apiClient = apiClient
            )
        )
            .let { result ->
                result.error?.let { throw it }
                result.value
            }
    }

    /**
     * Looks up applications in one organization, filtered by the `appIds` query parameter, and
     * passes `retry = false`.
     */
    @ExperimentalCoroutinesApi
    fun getApplicationAsync(
        applicationId: String,
        organizationId: String,
        apiClient: GalbeVioApiClient
    ): Deferred<ListApplicationsResponse> {
        return apiClient.getAsync(
            uri = "/app/$organizationId/list?appIds=$applicationId",
            resultBuilder = ListApplicationsResponse.getDefaultInstance(),
            retry = false
        )
    }

    @ExperimentalCoroutinesApi
    fun getUserAsync(apiClient: GalbeVioApiClient): Deferred<UserResponse> {
        return apiClient.getAsync(
            uri = "/user",
            resultBuilder = UserResponse.getDefaultInstance(),
            retry = false
        )
    }

    @ExperimentalCoroutinesApi
    fun createApplicationEnvironmentAsync(
        applicationId: String,
        environment: String,
        apiClient: GalbeVioApiClient
    ): Deferred<Application> {
        // The id is sent both in the request body and in the URI path `/app/{applicationId}/env`.
        val data = NewApplicationEnvRequest.newBuilder()
            .setApplicationId(applicationId)
            .setEnv(environment)
            .build()

        return apiClient.postAsync(
            uri = "/app/$applicationId/env",
            postBody = data,
            resultBuilder = Application.getDefaultInstance(),
            retry = true
        )
    }

    @ExperimentalCoroutinesApi
    fun createApplicationAsync(
        organizationId: String,
        applicationName: String,
        environmentName: String,
        teamId: String,
        apiClient: GalbeVioApiClient
    ): Deferred<Application> {
        // Creates a new application in the organization with its first environment and owning
        // team, posting to `/app/{organizationId}`.
        val data = NewApplicationRequest.newBuilder()
            .setOrganizationId(organizationId)
            .setName(applicationName)
            .setEnv(environmentName)
            .setTeamId(teamId)
            .build()

        return apiClient.postAsync(
            uri = "/app/$organizationId",
            postBody = data,
            resultBuilder = Application.getDefaultInstance(),
            retry = true
        )
    }

    @ExperimentalCoroutinesApi
    fun getUserTeamsAsync(
        organizationId: String,
        userId: String,
        apiClient: GalbeVioApiClient
    ): Deferred<ListTeamsResponse> {
        // Lists the organization's teams, filtered to those of `userId`.
        return apiClient.getAsync(
            uri = "/org/$organizationId/team?userId=$userId",
            resultBuilder = ListTeamsResponse.getDefaultInstance(),
            retry = true
        )
    }

    /**
     * `pageSize` defaults to 1000. Because it comes before `apiClient` and has a default, a caller
     * that omits it must pass `apiClient` by name, as `getScanResults` does.
     */
    @ExperimentalCoroutinesApi
    fun getScanByIdAsync(
        scanId: String,
        pageSize: Int = 1000,
        apiClient: GalbeVioApiClient
    ): Deferred<ListApplicationAlertsResponse> {
        return apiClient.getAsync(
            uri = "/scan/$scanId/alerts?pageSize=$pageSize",
            resultBuilder = ListApplicationAlertsResponse.getDefaultInstance(),
            retry = true
        )
    }

    @ExperimentalCoroutinesApi
    fun getLastScanIdAsync(
        orgId: String,
        applicationId: String,
        apiClient: GalbeVioApiClient
    ): Deferred<ListApplicationAlertsResponse> {
        // Asks for `pageSize=1` with `sortDir=desc`, so at most one scan comes back: the first in
        // descending order.
        return apiClient.getAsync(
            uri = "/scan/$orgId" +
                    "?appIds=$applicationId" +
                    "&pageSize=1&sortDir=desc",
            resultBuilder = ListApplicationAlertsResponse.getDefaultInstance(),
            retry = true
        )
    }

    @ExperimentalCoroutinesApi
    fun listCustomPluginsAsync(
        organizationId: String,
        apiClient: GalbeVioApiClient
    ): Deferred<PluginsResponse> {
        return apiClient.getAsync(
            uri = "/org/$organizationId/script",
            resultBuilder = PluginsResponse.getDefaultInstance(),
            retry = true
        )
    }

    @ExperimentalCoroutinesApi
    suspend fun fetchAndValidateAppsByOrg(
        organizations: List<UserOrganization>,
        applicationId: String,
        apiClient: GalbeVioApiClient,
        policyName: String? = null
    ): MutableMap<UserOrganization, List<Application>> {
        // Fetches the matching apps for every organization, one organization at a time.
        val allOrgApps = fetchAppsByOrganizations(organizations, applicationId, apiClient)

        // `values` is a live view of the map, so `removeIf` deletes whole entries. For example,
        // organizations A (two apps) and B (no apps) leave only A, and the policy below is checked
        // against A alone.
        allOrgApps.values.removeIf { it.isEmpty() }

        // A null or empty `policyName` skips policy validation entirely.
        if (!policyName.isNullOrEmpty()) {
            Utils.validatePolicyByOrganizations(policyName, allOrgApps.keys)
        }

        return allOrgApps
    }

    @ExperimentalCoroutinesApi
    suspend fun fetchAppsByOrganizations(
        organizations: List<UserOrganization>,
        applicationId: String,
        apiClient: GalbeVioApiClient
    ): MutableMap<UserOrganization, List<Application>> {
        val allOrgApps = mutableMapOf<UserOrganization, List<Application>>()

        // Each request is awaited before the next organization is queried. If any await throws,
        // the exception leaves the loop and no partial map is returned.
        organizations.forEach { organization ->
            val apps = getApplicationAsync(
                applicationId = applicationId,
                organizationId = organization.organization.id,
                apiClient = apiClient
            ).await().applicationsList

            // Keyed by the `UserOrganization` itself. An organization with no matching app is
            // stored with an empty list; the caller removes those entries.
            allOrgApps[organization] = apps
        }

        return allOrgApps;
    }

    /**
     * `error` is not checked here. If `value` is null, `!!` throws a `NullPointerException`;
     * otherwise the signed log URL from the response is returned.
     */
    fun getScanLogUrl(scanId: String, apiClient: GalbeVioApiClient): String {
        return apiClient.asyncScope
            .blockAndTackle(getScanLogUrlAsync(scanId, apiClient))
            .value!!
            .url
    }

    @ExperimentalCoroutinesApi
    fun getScanLogUrlAsync(scanId: String, apiClient: GalbeVioApiClient): Deferred<ScanAssetDownloadResponse> {
        return apiClient.getAsync(
            uri = "/scan/$scanId/log",
            resultBuilder = ScanAssetDownloadResponse.getDefaultInstance(),
            retry = false
        )
    }

    @ExperimentalCoroutinesApi
    fun createCustomPluginIdAsync(
        name: String,
        organizationId: String,
        apiClient: GalbeVioApiClient
    ): Deferred<CreateOrUpdatePluginResponse> {
        // Registers a script name in the organization. It posts to the same `/org/{id}/script`
        // path that `listCustomPluginsAsync` reads with GET.
        val data = PluginToOrganizationRequest.newBuilder()
            .setOrganizationId(organizationId)
            .setName(name)
            .build()

        return apiClient.postAsync(
            uri = "/org/$organizationId/script",
            postBody = data,
            resultBuilder = CreateOrUpdatePluginResponse.getDefaultInstance(),
            retry = true
        )
    }

    @ExperimentalCoroutinesApi
    fun verifyCustomPluginIdsAsync(
        organizationId: String,
        listOfPluginIds: List<Long>,
        apiClient: GalbeVioApiClient
    ): Deferred<Unit> {
        val data = PluginIdsRequest.newBuilder()
            .setOrganizationId(organizationId)
            .addAllPluginIds(listOfPluginIds)
            .build()

        // Instead of a result template, the response goes through `verifyCustomPluginIds`, which
        // gives a `Deferred<Unit>`.
        return apiClient.postAsync(
            uri = "/org/$organizationId/script/verify",
            postBody = data,
            retry = false
        ) { verifyCustomPluginIds(it) }
    }

    @ExperimentalCoroutinesApi
    fun registerCustomPlugin(applicationId: String, name: String, apiClient: GalbeVioApiClient): String? {
        val asyncScope = apiClient.asyncScope

        val allOrgApps = getAppOrgs(applicationId, apiClient)
        // First ensures an organization that has the application carries the `CUSTOM_TEST_SCRIPTS`
        // feature. `firstNotNullOf { it.key }` then takes the first entry's key, since keys are
        // never null. On an empty map it throws `NoSuchElementException`.
        Utils.validateFeatureByOrganizations(
            listOf("CUSTOM_TEST_SCRIPTS"),
            allOrgApps.keys,
            "custom test scripts"
        )

        //we should have at most one organization here
        val organization = allOrgApps.entries.firstNotNullOf { it.key }

        val id = asyncScope.blockAndTackle(
            createCustomPluginIdAsync(
                name = name,
                organizationId = organization.organization.id,
                apiClient = apiClient
            )
        )
            .let { result ->
                result.error?.let { throw it }
                result.value
            }?.pluginId

        // `id` is a `Long?`. Kotlin's nullable `toString()` turns null into the text "null", so
        // this function never returns a Kotlin null.
        return id.toString()
    }

    @ExperimentalCoroutinesApi
    fun verifyPluginIds(
        applicationId: String,
        listOfPluginIds: List<Long>,
        apiClient: GalbeVioApiClient
    ) {
        val asyncScope = apiClient.asyncScope

        val allOrgApps = getAppOrgs(applicationId, apiClient)
        Utils.validateFeatureByOrganizations(
            listOf("CUSTOM_TEST_SCRIPTS"),
            allOrgApps.keys,
            "custom test scripts"
        )

        //we should have at most one organization here
        val organization = allOrgApps.entries.firstNotNullOf { it.key }

        // The verify result carries no value. Only its error matters, and it is thrown if present;
        // otherwise the function returns normally.
        asyncScope.blockAndTackle(
            verifyCustomPluginIdsAsync(
                organizationId = organization.organization.id,
                listOfPluginIds = listOfPluginIds,
                apiClient = apiClient
            )
        )
            .let { result ->
                result.error?.let { throw it }
            }
    }

    @ExperimentalCoroutinesApi
    fun getAppOrgsByUserAsync(
        applicationId: String,
        apiClient: GalbeVioApiClient,
        policyName: String? = null
    ): MutableMap<UserOrganization, List<Application>>? {
        val asyncScope = apiClient.asyncScope
        // Blocks on the current-user request and throws its error. A null value makes the whole
        // function return null without querying any organization.
        val userResponse =
            asyncScope.blockAndTackle(getUserAsync(apiClient)).let { result ->
                result.error?.let { throw it }
                result.value
            }

        return userResponse?.let {
            // Runs the suspend organization lookup to completion under `runBlockingSupervised`,
            // across every organization in the user's list, and returns its map.
            asyncScope.runBlockingSupervised {
                fetchAndValidateAppsByOrg(
                    organizations = it.organizationsList,
                    applicationId = applicationId,
                    apiClient = apiClient,
                    policyName = policyName
                )
            }
        }
    }

    @ExperimentalCoroutinesApi
    fun getScanResults(scanId: String, apiClient: GalbeVioApiClient): ListApplicationAlertsResponse? {
        val asyncScope = apiClient.asyncScope

        // Uses the default page size of 1000 alerts, naming `apiClient` because `pageSize` comes
        // before it.
        return asyncScope.blockAndTackle(
            getScanByIdAsync(scanId = scanId, apiClient = apiClient)
        ).let { result ->
            result.error?.let { throw it }
            result.value
        }
    }

    @ExperimentalCoroutinesApi
    fun getLastScanId(applicationId: String, apiClient: GalbeVioApiClient): String? {
        val asyncScope = apiClient.asyncScope

        // get the org
        val allOrgApps = getAppOrgs(applicationId, apiClient)

        //we should have at most one organization here
        val organization = allOrgApps.entries.firstNotNullOf { it.key }

        // Unlike most calls here, `error` is not inspected. A missing value, an empty result list
        // or a missing scan all give null.
        return asyncScope.blockAndTackle(
            getLastScanIdAsync(
                orgId = organization.organization.id,
                applicationId = applicationId,
                apiClient = apiClient
            )
        )
            .value
            ?.run { this.applicationScanResultsList?.firstOrNull()?.scan?.id }
    }

    @ExperimentalCoroutinesApi
    fun listCustomPlugins(
        applicationId: String? = null,
        organizationId: String? = null,
        apiClient: GalbeVioApiClient
    ): List<Plugin>? {
        val asyncScope = apiClient.asyncScope

        val result: Deferred<PluginsResponse>

        // `organizationId` takes precedence. `applicationId` is only used to look up the
        // organization when no organization id is given. If both are null, a `HawkScanException`
        // is thrown.
        if (organizationId == null) {
            if (applicationId == null) {
                throw HawkScanException("Organization or Application Id is required")
            }
            // get the org
            val allOrgApps = getAppOrgs(applicationId, apiClient)

            //we should have at most one organization here
            val organization = allOrgApps.entries.firstNotNullOf { it.key }
            result = listCustomPluginsAsync(
                organizationId = organization.organization.id,
                apiClient = apiClient
            )
        } else {
            result = listCustomPluginsAsync(
                organizationId = organizationId,
                apiClient = apiClient
            )
        }

        // Throws the listing error if set; otherwise returns the response's plugin list, or null
        // when there is no value.
        return asyncScope.blockAndTackle(result)
            .let { response ->
                response.error?.let { throw it }
                response.value
            }
            ?.pluginsList
    }

    // This gets collections of applications matching the app id, grouped by their organization
    // NOTE do not be confused because an application is identified by a unique applicationId, but
    // can contain multiple environments, a new run of hawkscan against an environment that is not defined
    // will create an application for that environment.
    @ExperimentalCoroutinesApi
    fun getAppOrgs(applicationId: String, apiClient: GalbeVioApiClient): MutableMap<UserOrganization, List<Application>> {
        // Any exception from the user or application lookup is wrapped in an
        // `InvalidAppIdException`. The wrapper keeps the cause and puts the original message on a
        // new line after the id.
        try {
            getAppOrgsByUserAsync(applicationId, apiClient)
        } catch (ex: Exception) {
            throw InvalidAppIdException(
                "Unable to validate applicationId: $applicationId${System.lineSeparator()}${ex.message}", ex
            )
        }.also { allOrgApps ->
            if (allOrgApps.isNullOrEmpty()) {
                throw InvalidAppIdException("Unable to validate applicationId: $applicationId")
            }

            allOrgApps.values.removeIf { it.isEmpty() }

            // This `return` inside `also` exits `getAppOrgs` itself, so the non-null map is the
            // function's result.
            return allOrgApps
        }
    }

    @ExperimentalCoroutinesApi
    fun validateFeatureFlag(applicationId: String, requiredFeatureFlags: List<String>, feature: String, apiClient: GalbeVioApiClient) {
        // get the org
        val allOrgApps = getAppOrgs(applicationId, apiClient)

        // Validates the required feature flags against all organizations that contain the
        // application.
        Utils.validateFeatureByOrganizations(
            requiredFeatures = requiredFeatureFlags,
            organizations = allOrgApps.keys,
            featureName = feature
        )
    }
}
