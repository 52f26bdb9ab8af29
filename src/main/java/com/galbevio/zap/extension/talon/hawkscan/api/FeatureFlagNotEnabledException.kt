/*
 * Signals a feature that is not enabled, using the "feature-flag.not-enabled-error" category and
 * the base help link.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class FeatureFlagNotEnabledException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.FEATURE_FLAG_NOT_ENABLED,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Feature is not enabled"
}
