/*
 * Loads a protobuf descriptor by class name and builds a JSON schema from it. Each message becomes
 * an object whose properties are its fields, nested messages are written inline by recursion, and
 * repeated fields become arrays of their element schema.
 */
package com.galbevio.nest.json

import com.galbevio.nest.proto.NestProtoResolver
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType

/**
 * Makes a draft-04 JSON schema from a message's descriptor: properties by JSON name, no others
 * allowed.
 */
class NestJsonSchemaCustomizer {
    /**
     * The $schema key goes on the root only, since nested objects also come from messageSchema.
     */
    fun createJsonSchema(rootClassName: String): JsonObject =
        messageSchema(NestProtoResolver().descriptorOf(rootClassName)).apply {
            addProperty("\$schema", "http://json-schema.org/draft-04/schema#")
        }

    private fun messageSchema(descriptor: Descriptor): JsonObject = JsonObject().apply {
        addProperty("type", "object")
        add("properties", JsonObject().apply {
            // Keys are JSON names, so a proto field scan_id appears as scanId.
            descriptor.fields.forEach { add(it.jsonName, fieldSchema(it)) }
        })
        addProperty("additionalProperties", false)
    }

    private fun fieldSchema(field: FieldDescriptor): JsonObject {
        val valueSchema = when (field.javaType) {
            JavaType.MESSAGE -> messageSchema(field.messageType)
            JavaType.ENUM -> JsonObject().apply {
                addProperty("type", "string")
                add("enum", JsonArray().apply { field.enumType.values.forEach { add(it.name) } })
            }
            // int64 values are written as JSON strings
            JavaType.LONG -> JsonObject().apply {
                add("type", JsonArray().apply { add("integer"); add("string") })
            }
            else -> JsonObject().apply { addProperty("type", jsonType(field.javaType)) }
        }
        // For example, a repeated int64 field gives an array whose items have type [integer,
        // string].
        return if (field.isRepeated) JsonObject().apply {
            addProperty("type", "array")
            add("items", valueSchema)
        } else valueSchema
    }

    /**
     * LONG and ENUM are handled before this point, so strings and bytes fall through to string
     * here.
     */
    private fun jsonType(javaType: JavaType): String = when (javaType) {
        JavaType.INT -> "integer"
        JavaType.FLOAT, JavaType.DOUBLE -> "number"
        JavaType.BOOLEAN -> "boolean"
        else -> "string"
    }
}
