/*
 * Reports a general configuration failure. It has no default category, so it stays unclassified
 * unless the caller passes one.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class ConfException(
    message: String,
    cause: Throwable? = null,
    category: String? = null,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String {
        return "General Configuration Error"
    }

    /**
     * Returns the same two pages as ConfigValidationException.
     */
    override fun helpUrls(): Set<String> {
        return setOf(
            "https://docs.galbevio.com/hawkscan",
            "https://docs.galbevio.com/hawkscan/configuration",
        )
    }
}
