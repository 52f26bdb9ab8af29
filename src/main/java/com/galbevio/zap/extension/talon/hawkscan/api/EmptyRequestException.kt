/*
 * Raised when a request query is empty. It has no default category, and its help points to the
 * GraphQL configuration and troubleshooting pages.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class EmptyRequestException(
    message: String,
    cause: Throwable? = null,
    category: String? = null,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "Empty Request Query Error"

    override fun helpUrls(): Set<String> = setOf(
        "https://docs.galbevio.com/hawkscan/configuration/graphql-configuration.html",
        "https://docs.galbevio.com/hawkscan/troubleshooting.html",
    )
}
