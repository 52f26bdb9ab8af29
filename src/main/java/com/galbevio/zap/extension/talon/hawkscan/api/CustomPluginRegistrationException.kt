/*
 * Signals that a custom plugin failed to register; it keeps the base help link and exit code.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class CustomPluginRegistrationException(
    message: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.PLUGIN_REGISTRATION_ERROR,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Plugin Registration Error"
}
