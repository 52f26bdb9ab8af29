/*
 * Walks a protobuf message's fields depth first and records a MessageViolation for each required
 * field that is not set. Paths are built from JSON names and list indexes.
 */
package com.galbevio.nest.proto

import com.galbevio.nest.HawkScanMessages
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Message

/**
 * One rule a message breaks: path is a JSON pointer URI such as "#/app/applicationId".
 */
class MessageViolation(val path: String, val message: String)

/**
 * Checks the message and its sub-messages against their fields' rules (the `required` option).
 * Returns null when the message is valid.
 */
fun validate(message: Message): List<MessageViolation>? {
    val violations = mutableListOf<MessageViolation>()
    collectViolations(message, "#", violations)
    return violations.ifEmpty { null }
}

private fun collectViolations(message: Message, path: String, violations: MutableList<MessageViolation>) {
    for (field in message.descriptorForType.fields) {
        val fieldPath = "$path/${field.jsonName}"
        // A repeated field counts as set when it is non-empty. For a singular proto3 scalar
        // without presence, hasField is false at the default value, so an empty string counts as
        // missing.
        val isSet = if (field.isRepeated) message.getRepeatedFieldCount(field) > 0 else message.hasField(field)
        if (!isSet && field.options.getExtension(HawkScanMessages.required)) {
            violations.add(MessageViolation(fieldPath, "Required property ${field.jsonName} is missing"))
        }
        // Only sub-messages that are set are walked, so required fields inside an absent
        // sub-message are not reported.
        if (isSet && field.javaType == FieldDescriptor.JavaType.MESSAGE) {
            if (field.isRepeated) {
                for (i in 0 until message.getRepeatedFieldCount(field)) {
                    // Each element's path gets its index, as in #/a/0/b.
                    collectViolations(message.getRepeatedField(field, i) as Message, "$fieldPath/$i", violations)
                }
            } else {
                collectViolations(message.getField(field) as Message, fieldPath, violations)
            }
        }
    }
}
