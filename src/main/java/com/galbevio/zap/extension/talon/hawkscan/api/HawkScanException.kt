/*
 * Base of these scanner exceptions, carrying an optional category; subclasses replace the label
 * and help links, and the exit code stays 1 unless overridden.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

open class HawkScanException(
    message: String,
    cause: Throwable? = null,
    val category: String? = null,
) : Exception(
    message,
    cause,
) {

    open fun label(): String {
        return javaClass.name
    }

    override fun toString(): String {
        // A null message leaves the string ending in a bare colon.
        return "${label()}:${this.message ?: ""}"
    }

    open fun helpUrls(): Set<String> = setOf("https://docs.galbevio.com")

    open fun exitCode(): Int = 1
}
