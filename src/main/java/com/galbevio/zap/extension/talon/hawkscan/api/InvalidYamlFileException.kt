/*
 * HawkScanException for a YAML file that fails to parse. It can hold that file, defaults to the
 * linting-parse category and offers one configuration help link.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

import java.io.File

class InvalidYamlFileException(
    message: String,
    val file: File? = null,
    cause: Throwable? = null,
    category: String? = ErrorCategory.CONFIG_VERIFY_LINTING_PARSE,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Invalid YAML File"

    override fun helpUrls(): Set<String> = setOf(
        "https://docs.galbevio.com/hawkscan/configuration",
    )
}
