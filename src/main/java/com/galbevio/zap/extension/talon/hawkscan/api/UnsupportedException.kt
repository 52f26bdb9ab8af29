/*
 * HawkScanException labelled Unsupported Operation, with CONFIG_VERIFY_UNSUPPORTED as its default
 * category.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class UnsupportedException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.CONFIG_VERIFY_UNSUPPORTED,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Unsupported Operation"
}
