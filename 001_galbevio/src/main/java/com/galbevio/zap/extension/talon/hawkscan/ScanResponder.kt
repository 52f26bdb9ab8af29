package com.galbevio.zap.extension.talon.hawkscan

import com.galbevio.hawk.Utils
import com.galbevio.nest.TalonMessages.AlertsCompact
import com.galbevio.nest.TalonMessages.MissingApiParams
import com.galbevio.nest.TalonMessages.ScanControl
import com.galbevio.nest.TalonMessages.ScanProgress
import com.galbevio.nest.TalonMessages.SiteUrls
import com.galbevio.nest.TalonMessages.TalonScanResponse
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanException
import java.io.OutputStream
import java.util.Base64

/**
 * Talon's HawkScan version will use an output channel for the TOADS protocol and communication between
 * nest.
 *
 */
class ScanResponder(val output: OutputStream = System.out) {

    /**
     * Writes one complete line per response; flushing is left to whoever owns the stream.
     */
    fun sendScanResponse(response: TalonScanResponse) {
        val outputData = serialize(response)
        output.write(outputData.toByteArray())
        // Do not flush here
    }

    companion object {

        const val TALON_PREFIX = ":TALON:"

        /**
         * Expects a line that passed isTalonMessage, with its terminator already removed. Only the
         * prefix length is dropped, not its text, so ":TALON:AAEC" yields "AAEC". A line shorter
         * than the prefix makes takeLast throw.
         */
        fun parseScanResponse(line: String): TalonScanResponse =
            // Note: we are using Base64 encoding which does not make use of the
            // JVM default charset
            Base64.getDecoder().decode(line.takeLast(line.length - TALON_PREFIX.length)).let {
                TalonScanResponse.parseFrom(it)
            }

        /**
         * Case-sensitive, and the prefix must open the line.
         */
        fun isTalonMessage(line: String): Boolean = line.startsWith(TALON_PREFIX)

        fun controlResponse(ctrl: ScanControl.ControlType): TalonScanResponse =
            TalonScanResponse.newBuilder().setControl(
                ScanControl.newBuilder()
                    .setType(ctrl)
            ).build()

        /**
         * A null category is sent as "unknown", the same text as ErrorCategory.UNKNOWN.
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
         * Status defaults to RUNNING, so callers must pass a final status explicitly.
         */
        fun progressResponse(
            type: ScanProgress.ProgressType,
            progress: Long,
            status: ScanProgress.Status = ScanProgress.Status.RUNNING,
        ): TalonScanResponse =
            TalonScanResponse.newBuilder().setStatus(
                ScanProgress.newBuilder()
                    .setType(type)
                    .setProgress(progress)
                    .setStatus(status)
            ).build()

        fun alertsResponse(alertsCompact: AlertsCompact): TalonScanResponse =
            TalonScanResponse.newBuilder().setAlertsCompact(alertsCompact)
                .build()

        fun urlsResponse(urls: List<String>): TalonScanResponse =
            TalonScanResponse.newBuilder().setUrls(
                SiteUrls.newBuilder().addAllUrls(urls)
            ).build()

        /**
         * The basic Base64 encoder inserts no line breaks, so each response is exactly one line,
         * e.g. ":TALON:" plus the encoded proto plus the platform separator.
         */
        fun serialize(response: TalonScanResponse): String {
            val encodedProto = Base64.getEncoder().encodeToString(response.toByteArray())
            return "$TALON_PREFIX$encodedProto${System.lineSeparator()}"
        }

        fun missingParamsResponse(missingParams: List<String>): TalonScanResponse {
            return TalonScanResponse.newBuilder().setMissingApiParams(
                MissingApiParams.newBuilder().addAllMissingApiParams(missingParams)
            ).build()
        }
    }
}
