/*
 * Suspends on PlatformApi.getScanByIdAsync for scanId and returns the awaited alerts response
 * unchanged.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun fetchScanResults(scanId: String, apiClient: GalbeVioApiClient): ApplicationService.ListApplicationAlertsResponse {
    return PlatformApi.getScanByIdAsync(scanId, apiClient = apiClient).await()
}
