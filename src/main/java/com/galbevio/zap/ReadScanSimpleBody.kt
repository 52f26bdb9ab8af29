package com.galbevio.zap

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText

/**
 * Read the body of the response as text.
 */
internal suspend fun readScanSimpleBody(
    response: HttpResponse,
): String {
    // Returns the whole body; the status code is not checked here.
    return response.readText()
}
