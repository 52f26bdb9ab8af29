/*
 * Reports configuration properties that fail schema validation, and uses the general scanner help
 * pages.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

/**
 * The default category works out to "config-verify.linting.validation", because
 * CONFIG_VERIFY_LINTING adds ".validation".
 */
class ConfigValidationException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.CONFIG_VERIFY_LINTING_VALIDATION,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String {
        return "Configuration Validation Error"
    }
    override fun helpUrls(): Set<String> {
        return setOf(
            "https://docs.galbevio.com/hawkscan",
            "https://docs.galbevio.com/hawkscan/configuration",
        )
    }
}
