package com.galbevio.zap

import com.galbevio.nest.ApplicationService
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

/**
 * Find an environment for a provided application id.
 **/
suspend fun resolveAppAndEnv(
    applicationId: String,
    apiClient: GalbeVioApiClient,
    policyName: String,
    environment: String
): ApplicationService.Application? {
    val allOrgApps =
        PlatformApi.getAppOrgsByUserAsync(applicationId, apiClient, policyName) ?: return null
    // With no organizations, return null without creating an environment; otherwise an existing
    // name match in any organization beats creating one.
    if (allOrgApps.isEmpty()) {
        return null
    }

    // find an existing environment by its name if it exists
    return allOrgApps.values.flatten().firstOrNull { it.env == environment }
        ?: // otherwise, create it
        PlatformApi.createApplicationEnvironmentAsync(applicationId, environment, apiClient).await()
}
