/*
 * Carries scan responses as text lines. Each TalonScanResponse protobuf is Base64-encoded,
 * prefixed with :TALON: and written as one line to an output stream, standard output by default.
 * The companion builds each response variant and turns a received line back into a message. A
 * reader should pass only lines for which isTalonMessage is true to parseScanResponse, because
 * that function strips the prefix by length without checking it.
 */
package com.galbevio.zap.extension.talon.hawkscan

import com.galbevio.hawk.Utils
import com.galbevio.nest.TalonMessages
import com.galbevio.nest.TalonMessages.AlertsCompact
import com.galbevio.nest.TalonMessages.ScanControl
import com.galbevio.nest.TalonMessages.ScanProgress
import com.galbevio.nest.TalonMessages.TalonScanResponse
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanException
import java.io.OutputStream
import java.util.Base64

class ScanResponder(val output: OutputStream = System.out) {
    fun sendScanResponse(response: TalonScanResponse){
        val outputData = serialize(response)
        val bytes = outputData.toByteArray()
        output.write(bytes)
    }

    companion object {
        const val TALON_PREFIX = ":TALON:"
        fun parseScanResponse(line: String): TalonScanResponse {
            // Keeps the last length minus 7 characters, so a 15-character line yields 8 Base64
            // characters. A line shorter than the prefix makes takeLast throw
            // IllegalArgumentException. A trailing line separator must already be stripped,
            // because the basic decoder rejects it.
            val encodedProto = Base64.getDecoder().decode(line.takeLast(line.length - TALON_PREFIX.length))
            return TalonScanResponse.parseFrom(encodedProto)
        }

        fun isTalonMessage(line: String): Boolean = line.startsWith(TALON_PREFIX)

        fun controlResponse(ctrl: ScanControl.ControlType): TalonScanResponse {
            return TalonScanResponse.newBuilder()
                .setControl(
                    ScanControl.newBuilder()
                        .setType(ctrl)
                )
                .build()
        }

        /**
         * A null category becomes "unknown". The full stack trace text is sent along with the
         * label, message and help URLs.
         */
        fun errorResponse(hawkScanException: HawkScanException): TalonScanResponse {
            return Utils.errorResponse(
                hawkScanException.category ?: "unknown",
                hawkScanException.label(),
                hawkScanException.message,
                hawkScanException.stackTraceToString(),
                hawkScanException.helpUrls()
            )
        }

        /**
         * Status defaults to RUNNING, so only other states need to be passed.
         */
        fun progressResponse(type: ScanProgress.ProgressType, progress: Long, status: ScanProgress.Status = ScanProgress.Status.RUNNING): TalonScanResponse {
            return TalonScanResponse.newBuilder()
                .setStatus(
                    ScanProgress.newBuilder()
                        .setType(type)
                        .setProgress(progress)
                        .setStatus(status)
                )
                .build()
        }

        fun alertsResponse(alertsCompact: AlertsCompact): TalonScanResponse {
            return TalonScanResponse.newBuilder()
                .setAlertsCompact(alertsCompact)
                .build()
        }

        fun urlsResponse(urls: List<String>): TalonScanResponse {
            return TalonScanResponse.newBuilder()
                .setUrls(
                    TalonMessages.SiteUrls.newBuilder().addAllUrls(urls)
                ).build()
        }

        /**
         * The basic encoder emits no line breaks, so the appended separator is the only one and
         * each message takes exactly one line.
         */
        fun serialize(response: TalonScanResponse): String {
            val encodedProto = Base64.getEncoder().encodeToString(response.toByteArray())
            return TALON_PREFIX + encodedProto + System.lineSeparator()
        }

        fun missingParamsResponse(missingParams: List<String>): TalonScanResponse {
            return TalonScanResponse.newBuilder()
                .setMissingApiParams(
                    TalonMessages.MissingApiParams.newBuilder()
                        .addAllMissingApiParams(missingParams)
                ).build()
        }

        /**
         * Each collection argument is appended with addAll into its repeated field, so an empty
         * collection leaves that field empty; sets are added in their iteration order.
         */
        fun preflightWarningsResponse(rateLimitHeaders: Set<String>, cdnHeaders: Set<String>, javaScriptFiles: List<String>, noScriptTagCount: Int, pathCount: Int, paramCount: Long): TalonScanResponse {
            return TalonScanResponse.newBuilder()
                .setPreflightWarnings(
                    TalonMessages.PreflightWarnings.newBuilder()
                        .addAllRateLimitHeaders(rateLimitHeaders)
                        .addAllCdnHeaders(cdnHeaders)
                        .addAllJavascriptFiles(javaScriptFiles)
                        .setNoScriptTagCount(noScriptTagCount)
                        .setPathCount(pathCount)
                        .setParamCount(paramCount)
                ).build()
        }
    }
}
