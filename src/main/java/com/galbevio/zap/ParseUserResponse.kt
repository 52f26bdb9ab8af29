/*
 * Builds a user response from an HTTP reply by running handleResponseStatus first and only then
 * reading the body and merging it as JSON.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.UserMessages
import com.galbevio.nest.json.Formatter
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText

internal suspend fun GalbeVioApiClient.parseUserResponse(
    httpResponse: HttpResponse,
    resultBuilder: GeneratedMessageV3,
): UserMessages.UserResponse {
    handleResponseStatus(httpResponse)
    val json = httpResponse.readText()
    val builder = resultBuilder.newBuilderForType()
    Formatter.parser().merge(json, builder)
    // resultBuilder must be a UserResponse, or this cast throws.
    return builder.build() as UserMessages.UserResponse
}
