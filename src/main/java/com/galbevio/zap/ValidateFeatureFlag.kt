/*
 * Looks up the organizations linked to an application and checks them against the required feature
 * flags, passing the feature label to the check.
 */
package com.galbevio.zap

import com.galbevio.hawk.Utils
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun validateFeatureFlag(
    applicationId: String,
    apiClient: GalbeVioApiClient,
    requiredFeatureFlags: List<String>,
    feature: String
) {
    val allOrgApps = PlatformApi.getAppOrgs(applicationId, apiClient)

    Utils.validateFeatureByOrganizations(
        requiredFeatureFlags,
        allOrgApps.keys,
        feature
    )
}
