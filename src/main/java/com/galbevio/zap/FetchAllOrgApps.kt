/*
 * Looks up the applications of each organization a user belongs to by delegating to PlatformApi
 * and returning its map unchanged.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.UserMessages.UserOrganization
import com.galbevio.nest.UserMessages.UserResponse
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

internal suspend fun fetchAllOrgApps(
    userResponse: UserResponse,
    applicationId: String,
    apiClient: GalbeVioApiClient,
    policyName: String,
): Map<UserOrganization, List<Application>> {
    // The organizations come from the user's external profile and are passed on in list order,
    // without filtering.
    val orgs = userResponse.user.external.organizationsList
    return PlatformApi.fetchAndValidateAppsByOrg(
        orgs,
        applicationId,
        apiClient,
        policyName
    )
}
