/*
 * Suspends until PlatformApi.createApplicationAsync completes and returns the created application,
 * passing organization, name, environment, team and client through unchanged.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun createApplication (
        organizationId : String,
        applicationName : String,
        environmentName : String,
        teamId : String,
        apiClient : GalbeVioApiClient) : ApplicationService.Application =
        PlatformApi.createApplicationAsync(organizationId, applicationName, environmentName,teamId,apiClient).await()
