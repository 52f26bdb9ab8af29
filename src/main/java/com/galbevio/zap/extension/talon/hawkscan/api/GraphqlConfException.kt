/*
 * Reports a GraphQL configuration error with no default category, linking only to the GraphQL
 * configuration page.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class GraphqlConfException(
    message: String,
    cause: Throwable? = null,
    category: String? = null,
) : HawkScanException(
    message,
    cause,
    category,
) {

    override fun label(): String = "GraphQL Configuration Error"

    override fun helpUrls(): Set<String> = setOf(
        "https://docs.galbevio.com/hawkscan/configuration/graphql-configuration.html",
    )
}
