/*
 * Reads the root log4j logger's level and masks tokens in text. Empty tokens are dropped, since
 * replacing an empty string would insert the mask between every character.
 */
package com.galbevio.zap.logger

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager

object LoggerUtils {
    fun getHawkScanLogLevel(): Level = LogManager.getRootLogger().level

    /**
     * Replaces every occurrence of each non-empty token with a mask.
     */
    fun redact(text: String, tokens: List<String>): String =
        tokens.filter { it.isNotEmpty() }.fold(text) { acc, token -> acc.replace(token, "********") }
}
