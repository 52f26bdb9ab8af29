/*
 * Reads an HTTP response into a CreateOrUpdatePluginResponse by handling its status, reading the
 * whole body as text and parsing that JSON into a builder of the prototype's type.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.OrganizationMessages.CreateOrUpdatePluginResponse
import com.galbevio.nest.json.Formatter
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText

internal suspend fun GalbeVioApiClient.parseCreateCustomPluginIdResponse(
    httpResponse: HttpResponse,
    resultBuilder: GeneratedMessageV3
): CreateOrUpdatePluginResponse {
    // This runs before readText, so the body is consumed only after the status call returns
    // normally.
    handleResponseStatus(httpResponse)
    val json = httpResponse.readText()

    return resultBuilder.newBuilderForType().apply {
        Formatter.parser().merge(json, this)
    }.build() as CreateOrUpdatePluginResponse
}
