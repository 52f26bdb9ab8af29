/*
 * Throws InvalidPluginException for any unsuccessful reply, and returns without reading the body
 * when the status is a success.
 */
package com.galbevio.zap

import com.galbevio.zap.extension.talon.hawkscan.api.InvalidPluginException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

internal suspend fun verifyCustomPluginIds(
    response: HttpResponse,
) {
    // isSuccess covers only 2xx codes, so redirects and errors both throw.
    if (response.status.isSuccess().not()) {
        throw InvalidPluginException(
            "Active script ids are not valid.  Please check your hawkscan config to ensure you have the correct ids associated to each script."
        )
    }
}
