/*
 * Awaits PlatformApi's scan-log request for scanId and returns only its url.
 */
package com.galbevio.zap

import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun fetchScanLogUrl(scanId: String, apiClient: GalbeVioApiClient): String {
    return PlatformApi.getScanLogUrlAsync(scanId, apiClient).await().url
}
