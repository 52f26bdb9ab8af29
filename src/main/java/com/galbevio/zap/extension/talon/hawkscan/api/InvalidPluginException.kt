/*
 * HawkScanException labelled Invalid Plugin, with PLUGIN_INVALID as its default category.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class InvalidPluginException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.PLUGIN_INVALID,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Invalid Plugin"
}
