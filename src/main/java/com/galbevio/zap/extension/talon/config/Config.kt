/*
 * Loads scan configuration from one or more YAML files, local or remote, and turns it into a
 * HawkscanConf protobuf message. mergeConfigs starts from a JSON object printed from a
 * defaults-filled builder. For each file in order it substitutes environment variables, parses the
 * YAML, coerces numeric leaves to the proto field's int or long type, encodes a structured app.api
 * value, and deep-merges the result over what came before. parseGalbeVioYamlFiles then optionally
 * checks the merged JSON against a schema generated from the proto, parses it into the message,
 * and runs proto-level validation. Every helper builds a fresh Gson, YAML, validator, schema or
 * resolver on each call, so no mutable state is shared between calls.
 */
package com.galbevio.zap.extension.talon.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.brymck.gsondeepmerge.GsonDeepMerge
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.LongSerializationPolicy
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.util.JsonFormat
import com.galbevio.nest.HawkScanMessages.HawkConf
import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.json.Formatter
import com.galbevio.nest.json.NestJsonSchemaCustomizer
import com.galbevio.nest.proto.NestProtoResolver
import com.galbevio.nest.proto.validate
import com.galbevio.zap.extension.talon.hawkscan.api.ConfException
import com.galbevio.zap.extension.talon.hawkscan.api.ErrorCategory
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanConfigValidationError
import java.io.File
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Properties
import net.jimblackler.jsonschemafriend.ListValidationException
import net.jimblackler.jsonschemafriend.Schema
import net.jimblackler.jsonschemafriend.SchemaException
import net.jimblackler.jsonschemafriend.SchemaStore
import net.jimblackler.jsonschemafriend.TypeError
import net.jimblackler.jsonschemafriend.ValidationError
import net.jimblackler.jsonschemafriend.Validator
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object Config {

    val logger: Logger = LogManager.getLogger(Config::class.java)

    /**
     * Fully qualified HawkscanConf class name; it is both the root for schema generation and the
     * starting type for field-chain lookups in fixNumericType.
     */
    private val hawkscanConfRoot = HawkscanConf::class.java.name
    /**
     * Probe order matters: resolveDefaultConfigFiles keeps the first existing entry, so
     * galbevio.yml takes priority.
     */
    private val defaultConfigFiles = listOf("galbevio.yml", "galbevio.yaml")

    /**
     * YAML deserializer
     */
    private fun getYaml() = Yaml(SafeConstructor(LoaderOptions()))

    /**
     * 64-bit values are written as JSON strings, the same encoding protobuf's JSON mapping uses,
     * and lenient mode relaxes JSON parsing.
     */
    private fun getGsonBuilder() = GsonBuilder()
        .setLongSerializationPolicy(LongSerializationPolicy.STRING)
        .setLenient()

    private fun getGson() = getGsonBuilder().create()
    private fun getGsonDeepMerge() = GsonDeepMerge()

    private fun getCustomizer(): NestJsonSchemaCustomizer = NestJsonSchemaCustomizer()

    fun getJsonSchema(): JsonObject {
        return getCustomizer().createJsonSchema(hawkscanConfRoot)
    }

    /**
     * Schema store that resolves references through the HawkSchemaLoader
     */
    fun getSchemaStore() = SchemaStore(HawkSchemaLoader())

    /**
     * Rebuilt on every call from the proto-generated JSON schema; parseGalbeVioYamlFiles builds it
     * twice when validating.
     */
    fun getSchema(): Schema = getSchemaStore().loadSchemaJson(getJsonSchema().toString())

    fun getValidator(): Validator {
        // The lambda decides whether an error is reported: true keeps it, false drops it. Example:
        // expected [string], found [number] is dropped; expected [integer], found [boolean] is
        // kept.
        return Validator { e ->
            when (e) {
                is TypeError -> {
                    // Ignore type errors where a string is expected or a number was found
                    !(
                        e.expectedTypes.contains("string") || e.foundTypes.contains("number")
                        )
                }
                else -> true
            }
        }
    }

    private fun getNpr(): NestProtoResolver = NestProtoResolver()

    /**
     * Given a base directory, return the default GalbeVio configuration
     * file as a list of one string.
     */
    fun resolveDefaultConfigFiles(baseDir: String): List<String> {
        // With baseDir "/work" this yields "/work/galbevio.yml" and "/work/galbevio.yaml".
        val paths = defaultConfigFiles.map { baseDir + File.separator + it }
        val existingDefaultConfigFile = paths.filter { File(it).exists() }
        // galbevio.yml wins over galbevio.yaml when both exist, and at most one path is
        // returned.
        val ret = existingDefaultConfigFile.take(1)
        if (ret.isEmpty()) {
            throw ConfException(
                "No default configuration file (" + defaultConfigFiles.joinToString(",") + ") found in $baseDir",
                null,
                ErrorCategory.CONFIG_VERIFY_LINTING_MISSING_FILE
            )
        }
        return ret
    }

    @Throws(SchemaException::class)
    fun parseGalbeVioYamlFiles(
        files: List<String>,
        envMap: Map<String, String> = System.getenv(),
        baseDir: String = "",
        validate: Boolean = true
    ): HawkscanConf {
        // Files are merged in list order, so a later file's values override an earlier file's
        // values for the same key.
        val defaultObj = mergeConfigs(files, envMap, baseDir)

        val jsonString = getGson().toJson(defaultObj)

        // Schema validation runs on the merged JSON before the proto parse, so structural problems
        // are reported against the document rather than as parser failures.
        if (validate)
            getValidator().validateJson(getSchema(), jsonString)

        val builder = HawkscanConf.newBuilder()
        Formatter.parser().merge(jsonString, builder)
        val message = builder.build()
        if (validate) {
            val schema = getSchema()
            // Re-read with Jackson into a plain Java tree so each proto validation error can be
            // attached to the document it came from.
            val document = ObjectMapper().readValue<Any>(jsonString, Any::class.java)
            validateConfig(message, schema, document)
        }
        return message
    }

    fun mergeConfigs(
        files: List<String>,
        envMap: Map<String, String> = System.getenv(),
        baseDir: String = ""
    ): JsonObject {
        // The base layer is the defaults builder printed with protobuf JsonFormat and parsed back
        // into a Gson JsonObject, so the user files and the defaults merge as the same kind of
        // tree.
        var defaultObj = getGson().fromJson(
            JsonFormat.printer().print(HawkscanConf.newBuilder().withDefaults()),
            JsonObject::class.java
        )

        for (filePath in files) {
            val fileUri = ConfigUtils.getFileUri(filePath)
            val isRemoteURI = ConfigUtils.isRemoteUri(fileUri)
            val localFileExists = ConfigUtils.doesLocalFileExist(fileUri, isRemoteURI)

            // Remote URIs skip the existence check. For a missing local file, with "conf.yml" and
            // baseDir "/w", the message reads "File does not exist (conf.yml) in /w".
            if (!isRemoteURI && !localFileExists) {
                val path = if (baseDir != "") {
                    " in $baseDir"
                } else {
                    ""
                }
                throw ConfException("File does not exist ($filePath)$path", null, ErrorCategory.CONFIG_VERIFY_LINTING_MISSING_FILE)
            }
            val confFile = ConfigUtils.getConfigFileText(fileUri, isRemoteURI)

            // Substitution happens on raw text before YAML parsing, so substituted values are
            // parsed as YAML along with the rest of the file.
            val confText = ConfigUtils.replaceEnvVars(confFile, envMap)
            // Numeric coercion needs the parsed map and runs before updateDynamicApiSection, which
            // may then replace app.api with a string.
            val yamlMap = fixNumericTypes(ConfigUtils.loadYamlAsMap(getYaml(), confText, fileUri))
            val map = updateDynamicApiSection(yamlMap)
            // Round-tripping through a JSON string converts the plain YAML map into a Gson
            // JsonObject that deepMerge accepts.
            val overlayJson: String = getGson().toJson(map)
            val overlayJsonObject = getGson().fromJson(overlayJson, JsonObject::class.java)

            // The validator throws on a schema violation, so a schema error in this file takes
            // precedence; the merge's own exception surfaces only when the overlay passes the
            // schema.
            try {
                defaultObj = getGsonDeepMerge().deepMerge(defaultObj, overlayJsonObject)
            } catch (ise: IllegalStateException) {
                // run schema validation on the overlay before rethrowing
                getValidator().validateJson(getSchema(), overlayJson)
                throw ise
            }
        }
        return defaultObj
    }

    /**
     * A null path yields an empty map, and a missing file throws ConfException. Otherwise the
     * content is read as Java properties, so a line "TOKEN=abc" becomes {"TOKEN": "abc"}.
     */
    fun parseEnvVarsFile(filePath: String?): Map<String, String> {
        if (filePath != null) {
            val file = File(filePath)
            if (!file.exists()) {
                throw ConfException("Environment variables file not found at $filePath")
            } else {
                val properties = Properties()
                properties.load(file.readText().byteInputStream())
                return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
            }
        }
        return mapOf()
    }

    /**
     * Pre-process YAML mapping, and transform a non-string app.api subtree into a BASE64-encoded
     * JSON string.
     */
    private fun updateDynamicApiSection(map: MutableMap<String, Any>): MutableMap<String, Any> {
        // Does nothing when there is no "app" key; when present, its value is assumed to be a map.
        map["app"]?.let {
            @Suppress("UNCHECKED_CAST")
            val appMap = it as MutableMap<String, Any>
            // A String api passes through unchanged. A map or list is serialized to JSON by Gson,
            // and those UTF-8 bytes are Base64-encoded into one string.
            val apiJson =
                appMap["api"]?.let { api ->
                    if (api is String) {
                        api
                    } else {
                        val serialized = getGson().toJson(api)
                        Base64.getEncoder().encodeToString(serialized.toByteArray(StandardCharsets.UTF_8))
                    }
                }
            // When app.api is absent, apiJson is null and the app map is left without an api key.
            apiJson?.let { appMap["api"] = it }
            map["app"] = appMap
        }

        return map
    }

    /**
     * Based on the field type information from the proto, convert
     * the yaml map values to int or long as needed for the protobuf schema.
     * Sub-trees and lists of maps are handled recursively; the app.api sub-tree is kept as is.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fixNumericTypes(yamlMap: Map<String, Any>, baseKey: String = ""): MutableMap<String, Any> =
        yamlMap.entries.map { entry ->
            // Recurse if the value is a sub-tree
            when (val mv = entry.value) {
                is Map<*, *> -> {
                    // Here baseKey is "app.api.", so the current map is app.api itself. Its
                    // map-valued children are passed through without recursing, while its scalar
                    // children still go through fixNumericType.
                    if (baseKey == "app.api.") {
                        entry.toPair()
                    } else {
                        entry.key to fixNumericTypes(mv as MutableMap<String, Any>, baseKey + entry.key + ".")
                    }
                }
                is Iterable<*> -> {
                    // Map elements of a list recurse with the list's own key path and no index, so
                    // they resolve as fields of the repeated message type. Scalar list elements
                    // are left unconverted.
                    entry.key to mv.map { value ->
                        if (value is Map<*, *>) {
                            fixNumericTypes(value as MutableMap<String, Any>, baseKey + entry.key + ".")
                        } else {
                            value
                        }
                    }
                }
                else -> {
                    fixNumericType(entry, baseKey).toPair()
                }
            }
        }.toMap().toMutableMap()

    /**
     * Convert a single leaf value to int or long when the proto field at its key path is numeric
     */
    private fun fixNumericType(entry: Map.Entry<String, Any>, baseKey: String = ""): Map.Entry<String, Any> {
        // For example, baseKey "hawk.spider." and key "maxDurationMinutes" give the chain hawk,
        // spider, maxDurationMinutes.
        val key: String =
            baseKey + entry.key // as subtrees are flattened and recursed to, we need to accumulate the keys

        val npr = getNpr()
        // Null means the chain does not resolve to a proto field, and the entry is returned
        // unchanged.
        val proto: FieldDescriptorProto? =
            npr.lookupByFieldChain(key.split("."), hawkscanConfRoot)
        return if (proto != null) {
            when (proto.type) {
                Type.TYPE_INT32,
                Type.TYPE_UINT32,
                Type.TYPE_SINT32 -> {
                    // A Number is truncated, so 3.7 becomes 3. A String is parsed, so "20" becomes
                    // 20, and a non-numeric string throws NumberFormatException. Any other type
                    // maps to null and keeps its original value.
                    val intVal: Any =
                        when (val oval = entry.value) {
                            is Number -> oval.toInt()
                            is String -> oval.toInt()
                            else -> null
                        } ?: entry.value
                    // The new entry keeps only the leaf key, not the accumulated path, so the
                    // caller's map keeps its nested shape.
                    mapOf(entry.key to intVal).entries.first()
                }
                Type.TYPE_INT64,
                Type.TYPE_UINT64,
                Type.TYPE_SINT64 -> {
                    val longVal: Any =
                        when (val oval = entry.value) {
                            is Number -> oval.toLong()
                            is String -> oval.toLong()
                            else -> null
                        } ?: entry.value
                    mapOf(entry.key to longVal).entries.first()
                }
                else -> entry
            }
        } else {
            entry
        }
    }

    /**
     * validate returns null when the message passes. Otherwise each error path is parsed as a URI,
     * which throws URISyntaxException if it is malformed, and all errors are thrown together as
     * one ListValidationException.
     */
    private fun validateConfig(conf: HawkscanConf, schema: Schema, document: Any) {
        validate(conf)?.let {
            val validationErrors = ArrayList<ValidationError>()
            it.forEach { error ->
                validationErrors.add(HawkScanConfigValidationError(URI(error.path), document, schema, error.message))
            }
            throw ListValidationException(validationErrors)
        }
    }

    /**
     * Uses the same Formatter family that parses the merged JSON into the builder.
     */
    fun HawkscanConf.toJson(): String = Formatter.printer().print(this)
    /**
     * Sets app from its own builder and fills hawk with nested defaults. Any value the builder
     * already held in these fields is overwritten, so this is only for building the base layer
     * that files then override.
     */
    fun HawkscanConf.Builder.withDefaults() =
        this.setApp(appBuilder)
            .setHawk(hawkBuilder.withDefaults())

    /**
     * Startup timeout of 5 minutes, with spider and scan sub-messages filled by their own
     * defaults.
     */
    fun HawkConf.Builder.withDefaults() =
        this.setSpider(spiderBuilder.withDefaults())
            .setStartupTimeoutMinutes(5)
            .setScan(scanBuilder.withDefaults())

    fun HawkConf.Spider.Builder.withDefaults() =
        this.setBase(true)
            .setMaxDurationMinutes(5)

    /**
     * 20 concurrent requests and a passive backlog throttle of 50.
     */
    fun HawkConf.ScanConf.Builder.withDefaults() =
        this.setConcurrentRequests(20)
            .setThrottlePassiveBacklog(50)
}
