/*
 * HawkScanException labelled Scan Policy Not Enabled, with CONFIG_VERIFY_POLICY as its default
 * category.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class ScanPolicyException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.CONFIG_VERIFY_POLICY,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Scan Policy Not Enabled"
}
