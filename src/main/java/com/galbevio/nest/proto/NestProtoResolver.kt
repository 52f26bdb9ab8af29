/*
 * Resolves a generated protobuf message class to its descriptor by reflection. It then follows a
 * chain of field names through nested message types and returns the last field's definition.
 */
package com.galbevio.nest.proto

import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Descriptors.FieldDescriptor

/**
 * Finds proto fields by the key paths of a configuration document.
 */
class NestProtoResolver {
    /**
     * The descriptor of a generated message class, given its binary name.
     */
    fun descriptorOf(rootClassName: String): Descriptor =
        Class.forName(rootClassName).getMethod("getDescriptor").invoke(null) as Descriptor

    /**
     * Follows the names, each a field's JSON or proto name, from the root message down; null
     * when a name matches no field.
     */
    fun lookupByFieldChain(names: List<String>, rootClassName: String): FieldDescriptorProto? {
        var descriptor: Descriptor? = descriptorOf(rootClassName)
        var field: FieldDescriptor? = null
        for (name in names) {
            // A name that matches no field returns null at once. So does any name that follows a
            // non-message field, because descriptor is null by then.
            field = descriptor?.fields?.firstOrNull { it.jsonName == name || it.name == name } ?: return null
            descriptor = if (field.javaType == FieldDescriptor.JavaType.MESSAGE) field.messageType else null
        }
        // For names ["app", "applicationId"], field ends at applicationId inside app's type. An
        // empty list leaves field null, so the result is null.
        return field?.toProto()
    }
}
