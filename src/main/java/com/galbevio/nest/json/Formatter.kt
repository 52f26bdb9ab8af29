/*
 * Hands out protobuf JSON parsers that skip unknown fields, and default printers, a new one per
 * call.
 */
package com.galbevio.nest.json

import com.google.protobuf.util.JsonFormat

/**
 * JSON reading and writing of the platform's messages. The parser ignores fields it does not know.
 */
object Formatter {
    fun parser(): JsonFormat.Parser = JsonFormat.parser().ignoringUnknownFields()

    fun printer(): JsonFormat.Printer = JsonFormat.printer()
}
