/*
 * Wraps the output of an external command that failed, joining stdout and stderr with no
 * separator.
 */
package com.galbevio.zap.extension.talon.hawkscan.api

class ExternalCommandNonzeroExitException(
    stdOut: String,
    stdErr: String,
    private val exitStatus: Int,
    private val command: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.APP_DISCOVERY_EXTERNAL_COMMAND_NONZERO_EXIT,
) : HawkScanException(
    stdOut + stdErr,
    cause,
    category,
) {

    override fun label(): String {
        // The label ends with a line separator, so toString puts the colon and the joined output
        // on the next line.
        return "Command exited with nonzero status ${exitStatus} : $command ${System.lineSeparator()}"
    }
}
