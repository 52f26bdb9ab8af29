/*
 * Parses an HTTP response into a ListApplicationAlertsResponse using the same steps as
 * parseLastScanIdResponse: status first, body text next, JSON merge into an empty builder last.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.ApplicationService.ListApplicationAlertsResponse
import com.galbevio.nest.json.Formatter
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText

internal suspend fun GalbeVioApiClient.parseScanByIdResponse(
    httpResponse: HttpResponse,
    resultBuilder: GeneratedMessageV3
): ListApplicationAlertsResponse {
    // This is called before readText, so the body is read only after this call returns normally.
    handleResponseStatus(httpResponse)
    val json = httpResponse.readText()

    return resultBuilder.newBuilderForType().apply {
        Formatter.parser().merge(json, this)
    }.build() as ListApplicationAlertsResponse
}
