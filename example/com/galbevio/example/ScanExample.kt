// Example for the README: one scan's round trip with the platform, through the library's calls.
// Run it against the platform stand-in in stubs/ (see the README for the commands).
@file:OptIn(ExperimentalCoroutinesApi::class)

package com.galbevio.example

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.nest.ScanResultMessages.BeforeScan
import com.galbevio.nest.ScanResultMessages.ScanAssetUploadRequest.AssetType
import com.galbevio.zap.PlatformApi
import com.galbevio.zap.extension.talon.client.AssetUploaderClient
import com.galbevio.zap.extension.talon.client.GalbeVioAWSClient
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * PLATFORM_URL API_KEY APPLICATION_ID ENVIRONMENT
 */
fun main(args: Array<String>) {
    // Exactly four positional arguments are required. Anything else throws
    // IllegalArgumentException with the usage text.
    require(args.size == 4) { "usage: ScanExample PLATFORM_URL API_KEY APPLICATION_ID ENVIRONMENT" }
    val (url, apiKey, applicationId, environment) = args
    val scope = AsyncJobScope()
    // The platform URL is passed for both URL parameters.
    val apiClient = GalbeVioApiClient(apiKey, url, url, scope)
    val uploader = AssetUploaderClient(apiClient, GalbeVioAWSClient(scope), scope)
    try {
        // Null means the application was found in none of the caller's organizations, and error()
        // then throws IllegalStateException.
        val app = PlatformApi.resolveAppAndEnv(applicationId, environment, apiClient)
            ?: error("Application $applicationId is in none of your organizations")
        println("Application: ${app.name} (${app.applicationId}), environment ${app.env}")

        // One random UUID names the scan for the before-scan message, the log upload and every
        // later lookup.
        val scanId = UUID.randomUUID().toString()
        val beforeScan = BeforeScan.newBuilder().setScanId(scanId).setEnv(environment).build()
        PlatformApi.sendBeforeScan(applicationId, beforeScan, apiClient)
        println("Scan started: $scanId")

        // The log text names the scan, for example "Scan <id> of app-1 (dev)" followed by a
        // newline.
        val log = "Scan $scanId of $applicationId ($environment)\n".toByteArray()
        // blockAndTackle blocks until the upload job ends and returns any failure as a value
        // instead of throwing, so the next line rethrows it.
        val upload = scope.blockAndTackle(uploader.uploadAssetAsync(applicationId, environment, scanId, AssetType.LOG, log))
        upload.error?.let { throw it }
        println("Log uploaded: ${upload.value?.status}")
        println("Log URL: ${PlatformApi.getScanLogUrl(scanId, apiClient)}")

        // A null result skips all the printing.
        PlatformApi.getScanResults(scanId, apiClient)?.applicationScanResultsList?.forEach { result ->
            println("Scan ${result.scan.id}: status ${result.scan.status}, ${result.applicationAlertsCount} alerts")
            result.applicationAlertsList.forEach { println("  alert ${it.pluginId}: ${it.name}") }
        }
        println("Last scan id: ${PlatformApi.getLastScanId(applicationId, apiClient)}")
    } finally {
        // Runs even when a step above throws.
        apiClient.cancel()
    }
}
