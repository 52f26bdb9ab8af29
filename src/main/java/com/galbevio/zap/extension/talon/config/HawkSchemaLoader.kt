/*
 * Serves the JSON Schema draft-04 and 2019-09 meta-schemas from classpath resources when their
 * well-known URIs are requested, and hands every other URI to the parent CacheLoader. All bundled
 * texts are read at construction, so a missing resource fails object creation rather than a later
 * validation. The cacheCalled flag records whether any request fell through to the parent.
 */
package com.galbevio.zap.extension.talon.config

import java.net.URI
import net.jimblackler.jsonschemafriend.CacheLoader

open class HawkSchemaLoader : CacheLoader() {
    val schema2019Spec: String = load2019SchemaSpec("schema.json")
    /**
     * Set by loadFromCache and never reset here, so it stays true after the first fallthrough.
     */
    var cacheCalled = false
    private val schema2019Core: String = load2019SchemaSpec("core.json")
    private val schema2019Applicator: String = load2019SchemaSpec("applicator.json")
    private val schema2019MetaData: String = load2019SchemaSpec("meta-data.json")
    private val schema2019Validation: String = load2019SchemaSpec("validation.json")
    private val schema2019Content: String = load2019SchemaSpec("content.json")
    private val schema2019Format: String = load2019SchemaSpec("format.json")
    private val schemaDraft04Core: String = loadSchemaSpec("/jsonschema/schema/draft-04-schema.json")

    private fun load2019SchemaSpec(filename: String): String {
        return loadSchemaSpec("/jsonschema/schema/2019-09/$filename")
    }

    /**
     * The leading '/' makes the path resolve from the classpath root. The stream is closed after
     * reading and decoded as UTF-8, and a missing resource throws IllegalStateException.
     */
    private fun loadSchemaSpec(filename: String): String {
        // Get the file located under the resources directory
        return HawkSchemaLoader::class.java.getResourceAsStream(filename)?.use { it.readAllBytes() }?.toString(Charsets.UTF_8)
            ?: throw IllegalStateException("could not find $filename")
    }

    fun loadFromCache(uri: URI, cacheSchema: Boolean): String {
        cacheCalled = true
        return super.load(uri, cacheSchema)
    }

    override fun load(uri: URI, cacheSchema: Boolean): String {
        // Matching is on the exact string. Draft-04 is accepted with either scheme, with or
        // without '#'. The 2019-09 root is accepted only as https without '#' or http with it, and
        // the vocabularies only as https without '#'. Any other spelling goes to the parent.
        return when (uri.toString()) {
            "https://json-schema.org/draft-04/schema" -> schemaDraft04Core
            "http://json-schema.org/draft-04/schema" -> schemaDraft04Core
            "http://json-schema.org/draft-04/schema#" -> schemaDraft04Core
            "https://json-schema.org/draft-04/schema#" -> schemaDraft04Core
            "https://json-schema.org/draft/2019-09/schema" -> schema2019Spec
            "http://json-schema.org/draft/2019-09/schema#" -> schema2019Spec
            "https://json-schema.org/draft/2019-09/meta/core" -> schema2019Core
            "https://json-schema.org/draft/2019-09/meta/applicator" -> schema2019Applicator
            "https://json-schema.org/draft/2019-09/meta/meta-data" -> schema2019MetaData
            "https://json-schema.org/draft/2019-09/meta/validation" -> schema2019Validation
            "https://json-schema.org/draft/2019-09/meta/content" -> schema2019Content
            "https://json-schema.org/draft/2019-09/meta/format" -> schema2019Format
            else -> {
                loadFromCache(uri, cacheSchema)
            }
        }
    }
}
