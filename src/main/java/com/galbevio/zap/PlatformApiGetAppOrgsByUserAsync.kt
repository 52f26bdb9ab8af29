/*
 * Fetches the current user, takes the user's organizations and returns
 * PlatformApi.fetchAndValidateAppsByOrg's map from each organization to applications for the given
 * application and policy.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.UserMessages.UserOrganization
import com.galbevio.nest.UserMessages.UserResponse
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun getAppOrgsByUserAsync(
        apiClient: GalbeVioApiClient,
        applicationId: String,
        policyName: String
): Map<UserOrganization, List<Application>> {
    val user: UserResponse = PlatformApi.getUserAsync(apiClient).await()
    // Organizations are read from the user's external record.
    val userOrgs = user.user.external.organizationsList
    return PlatformApi.fetchAndValidateAppsByOrg(userOrgs, applicationId, apiClient, policyName)
}
