/*
 * Checks that the application's organizations allow custom test scripts, then creates a custom
 * plugin ID under the first organization and returns it as text.
 */
package com.galbevio.zap

import com.galbevio.hawk.Utils
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun registerCustomPlugin(
    applicationId: String,
    apiClient: GalbeVioApiClient,
    name: String
): String {
    val allOrgApps = PlatformApi.getAppOrgs(applicationId, apiClient)

    Utils.validateFeatureByOrganizations(
        listOf("CUSTOM_TEST_SCRIPTS"),
        allOrgApps.keys,
        "custom test scripts"
    )

    // Throws NoSuchElementException when no organization key is non-null.
    val organization = allOrgApps.firstNotNullOf { orgApp -> orgApp.key }

    // make the API call to create the custom plugin ID
    return PlatformApi.createCustomPluginIdAsync(name, organization.organization.id, apiClient).await().pluginId.toString()
}
