/*
 * Passes a custom reason through the schema library's validation error type.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

import net.jimblackler.jsonschemafriend.Schema
import net.jimblackler.jsonschemafriend.ValidationError
import java.net.URI

class HawkScanConfigValidationError(
    uri: URI?,
    document: Any?,
    schema: Schema?,
    private val reason: String?,
) : ValidationError(uri, document, schema) {
    /**
     * Returns the reason in place of the library's message, so a null reason gives a null message.
     */
    override fun getMessage(): String? = reason
}
