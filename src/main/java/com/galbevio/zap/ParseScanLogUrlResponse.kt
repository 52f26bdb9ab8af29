/*
 * Parses a scan asset download reply: after handleResponseStatus sees the response, the body text
 * is merged as JSON into a builder of the prototype's type.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.ScanResultMessages
import com.galbevio.nest.json.Formatter
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText

internal suspend fun GalbeVioApiClient.parseScanLogUrlResponse(
    httpResponse: HttpResponse,
    resultBuilder: GeneratedMessageV3,
): ScanResultMessages.ScanAssetDownloadResponse {
    handleResponseStatus(httpResponse)
    val json = httpResponse.readText()
    // newBuilderForType gives an empty builder, so no field values from resultBuilder carry into
    // the result.
    val builder = resultBuilder.newBuilderForType()
    Formatter.parser().merge(json, builder)
    return builder.build() as ScanResultMessages.ScanAssetDownloadResponse
}
