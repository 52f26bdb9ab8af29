package com.galbevio.hawk

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.util.toMap

fun HttpResponse.headerString(): String {
    val headersStr = headers
        .toMap()
        .toList()
        .fold("") { acc, p ->
            val sep = if (acc.isEmpty()) {
                ""
            } else "\n"
            // Each value of a multi-valued header gets its own "Name: value" line instead of being
            // comma-joined.
            val hVals = p.second.fold("") { acc1, s ->
                val sep1 = if (acc1.isEmpty()) {
                    ""
                } else "\n"
                "${acc1}${sep1}${p.first}: $s"
            }
            "${acc}${sep}${hVals}"
        }
    // With no headers, the result ends with a newline after the status description.
    return "${this.request.url}\n${this.status.description}\n${headersStr}"
}
