/*
 * Reports a problem with the authentication configuration, and points to the
 * authenticated-scanning help pages.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

/**
 * By default the category is "config-verify.authentication", built from ErrorCategory constants.
 */
class AuthConfigException(
    message: String,
    cause: Throwable? = null,
    category: String = ErrorCategory.CONFIG_VERIFY_AUTHENTICATION,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Authentication Configuration Error"

    override fun helpUrls(): Set<String> = setOf(
        "https://docs.galbevio.com/hawkscan/authenticated-scanning.html",
        "https://docs.galbevio.com/hawkscan/configuration/#appauthentication",
    )
}
