/*
 * HawkScanException for unexpected platform replies, defaulting to the platform-communication
 * category and optionally carrying the HTTP status.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

import io.ktor.http.HttpStatusCode

class HawkStatusCodeException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.PLATFORM_COMMUNICATION_ERROR,
    val status: HttpStatusCode? = null,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Unexpected Platform Response"
}
