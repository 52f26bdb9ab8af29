package com.galbevio.zap

import com.galbevio.nest.OrganizationMessages
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanException

/**
 * List all custom plugins for a given organization or, if only an applicationId is provided, list the plugins of the
 * first organization associated with that application.
 */
suspend fun listCustomPlugins(
    organizationId: String?,
    apiClient: GalbeVioApiClient,
    applicationId: String?
): List<OrganizationMessages.Plugin> {
    // When both ids are given, organizationId wins and applicationId is ignored.
    return when {
        organizationId != null -> PlatformApi.listCustomPluginsAsync(
            organizationId,
            apiClient
        )
        applicationId != null -> {
            // firstNotNullOf throws NoSuchElementException if the application has no organization
            // with a non-null key, so nothing is listed.
            val allOrgApps = PlatformApi.getAppOrgs(applicationId, apiClient)
            // get the ID of the first org from the list of orgs for this app.
            val organization = allOrgApps.firstNotNullOf { orgApp -> orgApp.key }
            PlatformApi.listCustomPluginsAsync(organization.organization.id, apiClient)
        }
        else -> throw HawkScanException("Organization or Application Id is required");
    }.await().pluginsList
}
