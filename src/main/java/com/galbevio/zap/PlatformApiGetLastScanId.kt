/*
 * Fetches an application's latest scan id through the first organization that
 * PlatformApi.getAppOrgs reports for it, then that organization's alert listing.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.ApplicationService.ListApplicationAlertsResponse
import com.galbevio.nest.UserMessages.UserOrganization
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun getLastScanId(applicationId: String, apiClient: GalbeVioApiClient): String? {

    val allOrgApps : Map<UserOrganization, List<Application>> =
            PlatformApi.getAppOrgs(applicationId, apiClient)

    // Takes the first key; firstNotNullOf throws when the map is empty.
    val firstOrgForApp = allOrgApps.firstNotNullOf { orgApp -> orgApp.key }

    val orgId = firstOrgForApp.organization.id

    val result: ListApplicationAlertsResponse =
            PlatformApi.getLastScanIdAsync(orgId, applicationId, apiClient).await()

    // Null when no scan results are listed.
    return result.applicationScanResultsList.getOrNull(0)?.scan?.id
}
