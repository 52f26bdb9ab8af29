/*
 * Turns a config location into a parsed map. The string becomes a URI, http/https URIs are fetched
 * over HTTP and others are read from disk, ${...} placeholders are filled from a map, and the YAML
 * is parsed. The remote flag is a parameter, so one isRemoteUri result drives both the existence
 * check and the read.
 */
package com.galbevio.zap.extension.talon.config

import com.galbevio.hawk.Utils
import com.galbevio.zap.extension.talon.hawkscan.api.InvalidYamlFileException
import java.io.File
import java.net.URI
import org.apache.commons.text.StringSubstitutor
import org.apache.commons.text.lookup.StringLookupFactory
import org.apache.commons.text.matcher.StringMatcherFactory
import org.apache.logging.log4j.LogManager
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException

class ConfigUtils {
    companion object {
        private val LOG = LogManager.getLogger(javaClass)

        fun isRemoteUriString(uriString: String): Boolean {
            LOG.debug("Checking for remote on config $uriString")
            val uri = getFileUri(uriString)
            return isRemoteUri(uri)
        }

        /**
         * Only lowercase http and https count as remote. A null scheme, such as a relative path,
         * or a file: scheme is local.
         */
        fun isRemoteUri(uri: URI) : Boolean {
            return uri.scheme != null && (uri.scheme == "http" || uri.scheme == "https")
        }

        /**
         * A plain relative path like config.yml parses as a scheme-less URI and is kept as is.
         * Strings the URI parser rejects, such as paths with spaces or backslashes, fall back to
         * an absolute file: URI.
         */
        fun getFileUri(uriString: String): URI {
            return try {
                LOG.debug("Attempting to parse config $uriString as URI.")
                URI(uriString)
            } catch (ex: Exception) {
                LOG.debug("Attempting to parse config $uriString as file.")
                File(uriString).toURI()
            }
        }

        /**
         * A remote URI always reports false, without any network check.
         */
        fun doesLocalFileExist(uri: URI, isRemoteUri: Boolean): Boolean {
            return when (isRemoteUri) {
                true -> false
                false -> File(uri.path).exists()
            }
        }

        fun getConfigFileText(uri: URI, isRemoteUri: Boolean): String {
            return if (isRemoteUri) {
                val httpClient = Utils.getHttpClient()
                try {
                    httpClient.getStringBody(uri.toString())
                } finally {
                    // A new client is created for each call and stopped once the body has been
                    // read or the read has failed.
                    httpClient.httpClient.close()
                }
            } else {
                // Using uri.path covers both a scheme-less relative path and a file: URI. Kotlin's
                // readText decodes as UTF-8.
                File(uri.path).readText()
            }
        }

        // Substitutes ${NAME} placeholders from envMap; ':' separates a default value
        fun replaceEnvVars(confText: String, envMap: Map<String, String>): String {
            // '$' is the escape character, so $${HOST} comes out as the literal ${HOST}. With an
            // empty map, ${HOST:localhost} becomes localhost, while ${HOST} with no default stays
            // unchanged.
            val sub = StringSubstitutor(StringLookupFactory.INSTANCE.mapStringLookup(envMap),
                StringSubstitutor.DEFAULT_PREFIX, StringSubstitutor.DEFAULT_SUFFIX, '$',
                StringMatcherFactory.INSTANCE.stringMatcher(":"))
            return sub.replace(confText)
        }

        /**
         * YAMLException, NullPointerException and ClassCastException come from malformed text or a
         * result that can't be taken as the map type. They are wrapped in InvalidYamlFileException
         * with the URI and a File of its path; any other exception propagates unchanged.
         */
        fun loadYamlAsMap(yaml: Yaml, confText: String, uri: URI): Map<String, Any> {
            try {
                return yaml.load(confText)
            } catch (ex: Exception) {
                when (ex) {
                    is YAMLException,
                    is NullPointerException,
                    is ClassCastException ->
                        throw InvalidYamlFileException("Invalid Yaml File: $uri", File(uri.path), ex)
                    else -> throw ex
                }
            }

        }
    }
}
