/*
 * Error for an unreachable scan target, labelled Target Not Found, with host-not-available as its
 * default category.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class HawkScanTargetNotFoundException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.APP_DISCOVERY_HOST_NOT_AVAILABLE,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Target Not Found"
}
