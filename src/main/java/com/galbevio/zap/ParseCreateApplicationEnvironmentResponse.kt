/*
 * Decodes an HTTP response into an Application. The body is read as text only after
 * handleResponseStatus returns, and is then parsed as JSON into a new message.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.json.Formatter
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText

internal suspend fun GalbeVioApiClient.parseCreateApplicationEnvironmentResponse(
    httpResponse: HttpResponse,
    resultBuilder: GeneratedMessageV3
): Application {
    handleResponseStatus(httpResponse)
    val json = httpResponse.readText()

    // newBuilderForType starts from an empty builder, so resultBuilder serves only as a type
    // template and none of its field values carry over.
    return resultBuilder.newBuilderForType().apply {
        Formatter.parser().merge(json, this)
    }.build() as Application
}
