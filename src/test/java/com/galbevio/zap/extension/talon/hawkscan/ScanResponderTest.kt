/*
 * Tests ScanResponder's line protocol and error mapping. sendScanResponse writes each
 * TalonScanResponse as one marked text line to a stream; isTalonMessage recognizes such lines and
 * parseScanResponse turns one back into an equal message. errorResponse turns an exception into an
 * error response holding a category string, a label, the message, a stack trace and help links.
 */
package com.galbevio.zap.extension.talon.hawkscan

import com.galbevio.hawk.Utils
import com.galbevio.nest.TalonMessages.AlertsCompact
import com.galbevio.nest.TalonMessages.ScanControl
import com.galbevio.nest.TalonMessages.ScanProgress
import com.galbevio.nest.TalonMessages.TalonScanResponse.ResponseCase
import com.galbevio.zap.extension.talon.hawkscan.api.ConfException
import com.galbevio.zap.extension.talon.hawkscan.api.ErrorCategory
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanException
import com.galbevio.zap.extension.talon.hawkscan.api.InvalidAppIdException
import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScanResponderTest {
    @Test
    fun `each response is written as one TALON line and read back`() {
        val out = ByteArrayOutputStream()
        // The responder writes to an in-memory stream, so the lines can be read back from it.
        val responder = ScanResponder(out)
        val responses = listOf(
            ScanResponder.controlResponse(ScanControl.ControlType.STOP),
            ScanResponder.progressResponse(ScanProgress.ProgressType.SPIDER, 40),
            ScanResponder.alertsResponse(AlertsCompact.getDefaultInstance()),
            ScanResponder.urlsResponse(listOf("http://a/", "http://a/b")),
            ScanResponder.missingParamsResponse(listOf("id")),
            ScanResponder.preflightWarningsResponse(setOf("X-RateLimit"), setOf("CF-Ray"), listOf("app.js"), 1, 2, 3L),
        )
        responses.forEach { responder.sendScanResponse(it) }
        // The last response ends with a line break, which leaves a trailing empty string after
        // lines(), so empty strings are dropped.
        val lines = out.toString().lines().filter { it.isNotEmpty() }

        assertTrue(lines.all { ScanResponder.isTalonMessage(it) })
        // A line that merely ends with the marker text after other output is not a TALON message.
        assertFalse(ScanResponder.isTalonMessage("plain log line :TALON:"))
        // The round trip must give equal messages, in the order they were sent.
        assertEquals(responses, lines.map { ScanResponder.parseScanResponse(it) })
        assertEquals(
            listOf(ResponseCase.CONTROL, ResponseCase.STATUS, ResponseCase.ALERTS_COMPACT, ResponseCase.URLS,
                ResponseCase.MISSING_API_PARAMS, ResponseCase.PREFLIGHT_WARNINGS),
            lines.map { ScanResponder.parseScanResponse(it).responseCase }
        )
        // progressResponse reports the status RUNNING; 40 is the progress value passed in.
        assertEquals(ScanProgress.Status.RUNNING, ScanResponder.parseScanResponse(lines[1]).status.status)
        assertEquals(3L, ScanResponder.parseScanResponse(lines[5]).preflightWarnings.paramCount)
    }

    @Test
    fun `an exception becomes a TOADS error with its category, label and help urls`() {
        // The enum category is written as a lowercase dotted string. Its label, message and two
        // help links come from the category.
        val conf = ScanResponder.errorResponse(ConfException("bad file", null, ErrorCategory.CONFIG_VERIFY_LINTING_MISSING_FILE)).error
        assertEquals("config-verify.linting.missing-file", conf.category)
        assertEquals("General Configuration Error", conf.label)
        assertEquals("bad file", conf.message)
        assertEquals(listOf("https://docs.galbevio.com/hawkscan", "https://docs.galbevio.com/hawkscan/configuration"), conf.helpUrlsList)
        // The stack trace text begins with "label:message".
        assertTrue(conf.stacktrace.startsWith("General Configuration Error:bad file"))

        // With no category the result is "unknown", the label is the exception's class name, and
        // there is a single help link.
        val noCategory = ScanResponder.errorResponse(HawkScanException("boom")).error
        assertEquals("unknown", noCategory.category)
        assertEquals(HawkScanException::class.java.name, noCategory.label)
        assertEquals(listOf("https://docs.galbevio.com"), noCategory.helpUrlsList)
        // InvalidAppIdException carries its own category without one being passed in.
        assertEquals("platform.invalid-app-id", ScanResponder.errorResponse(InvalidAppIdException("x")).error.category)

        // A null message gives empty strings for both message and stacktrace.
        val plain = Utils.errorResponse("scan", "Label", null).error
        assertEquals(listOf("scan", "Label", "", ""), listOf(plain.category, plain.label, plain.message, plain.stacktrace))
        // serialize returns the line with its line break, hence the trim before parsing.
        // Utils.talonError builds the same error the full errorResponse carries.
        val line = ScanResponder.serialize(Utils.errorResponse("scan", "Label", "msg", "trace", setOf("u")))
        assertEquals(Utils.talonError("scan", "Label", "msg", "trace", setOf("u")), ScanResponder.parseScanResponse(line.trim()).error)
    }
}
