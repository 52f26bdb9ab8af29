// Stand-in for com.github.brymck:gson-deep-merge, which no registry here serves. It holds only
// what Config calls: deepMerge of two JSON objects.
package com.github.brymck.gsondeepmerge

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class GsonDeepMerge {
    /**
     * Returns a copy of base with overlay merged in: objects merge key by key, any other overlay
     * value replaces the base value. An object, array or plain value meeting one of another kind
     * throws IllegalStateException.
     */
    fun deepMerge(base: JsonObject, overlay: JsonObject): JsonObject {
        val merged = base.deepCopy()
        for ((key, value) in overlay.entrySet()) {
            val existing: JsonElement? = merged.get(key)
            merged.add(
                key,
                when {
                    existing == null || existing.isJsonNull || value.isJsonNull -> value
                    existing.isJsonObject && value.isJsonObject -> deepMerge(existing.asJsonObject, value.asJsonObject)
                    existing.isJsonObject != value.isJsonObject || existing.isJsonArray != value.isJsonArray ->
                        throw IllegalStateException("Cannot merge $key: $value does not match $existing")
                    else -> value
                }
            )
        }
        return merged
    }
}
