/*
 * HawkScanException labelled Invalid Application Id, with the invalid-app-id category unless
 * another is given.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class InvalidAppIdException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.PLATFORM_INVALID_APP_ID,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Invalid Application Id"
}
