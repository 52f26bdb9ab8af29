/*
 * Posts a protobuf message to /scan/{applicationId}/{path} and awaits the string
 * readScanSimpleBody produces from the response.
 */
package com.galbevio.zap

import com.google.protobuf.Message
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun sendScanSimple(
    apiClient: GalbeVioApiClient,
    applicationId: String,
    path: String,
    msg: Message,
): String = apiClient.postAsync(
    "/scan/$applicationId/$path",
    msg,
) { readScanSimpleBody(it) }.await()
