/*
 * Tests how Config builds a HawkscanConf from YAML. It finds the default galbevio.yml in a
 * directory, fetches further files over HTTP, and replaces ${VAR} and ${VAR:default} from an
 * env-file map. Files are merged so that later ones win, unset fields get schema defaults, and the
 * result is validated against a JSON schema. Each test gets a fresh TempDir, so the files of one
 * test never reach another.
 */
package com.galbevio.zap.extension.talon.config

import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.json.Formatter
import com.galbevio.zap.extension.talon.config.Config.toJson
import com.galbevio.zap.extension.talon.hawkscan.api.ConfException
import com.galbevio.zap.extension.talon.hawkscan.api.ErrorCategory
import com.galbevio.zap.extension.talon.hawkscan.api.InvalidYamlFileException
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import net.jimblackler.jsonschemafriend.ListValidationException
import net.jimblackler.jsonschemafriend.ValidationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigTest {
    @TempDir
    lateinit var dir: File

    /**
     * Writes text to a file in the temp directory and returns its path, which is the form the
     * Config functions take.
     */
    private fun yaml(name: String, text: String) = File(dir, name).apply { writeText(text) }.path

    private fun parse(text: String) = Config.parseGalbeVioYamlFiles(listOf(yaml("conf.yml", text)))

    @Test
    fun `merges the default file, a remote file and the defaults with env vars, numeric types and app api`() {
        // The file is named galbevio.yml so that resolveDefaultConfigFiles finds it in dir.
        // ENV_NAME is set nowhere, so its default applies.
        yaml("galbevio.yml", "app:\n  applicationId: \${APP_ID}\n  env: \${ENV_NAME:Development}\n" +
            "  api:\n    openapi: spec.json\nhawk:\n  spider:\n    maxDurationMinutes: 7\n  startupTimeoutMinutes: 3\n")
        // Port 0 picks a free loopback port; the URL below reads it back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/remote.yml") { exchange ->
            val body = "hawk:\n  startupTimeoutMinutes: 10\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val envFile = yaml("vars.env", "APP_ID=abc-123\n")
        // The finally block stops the server even when parsing throws.
        val conf = try {
            Config.parseGalbeVioYamlFiles(
                Config.resolveDefaultConfigFiles(dir.path) + "http://127.0.0.1:${server.address.port}/remote.yml",
                Config.parseEnvVarsFile(envFile)
            )
        } finally {
            server.stop(0)
        }

        assertEquals("abc-123", conf.app.applicationId)
        assertEquals("Development", conf.app.env)
        // The remote file comes after the default one, so its 10 replaces the local 3.
        assertEquals(10, conf.hawk.startupTimeoutMinutes)
        // 7L: maxDurationMinutes is a 64-bit field, while startupTimeoutMinutes compares as an
        // Int.
        assertEquals(7L, conf.hawk.spider.maxDurationMinutes)
        // Neither file sets spider.base or scan.concurrentRequests, so these values come from the
        // defaults.
        assertTrue(conf.hawk.spider.base)
        assertEquals(20, conf.hawk.scan.concurrentRequests)
        // app.api holds the api mapping as JSON, Base64-encoded.
        assertEquals("{\"openapi\":\"spec.json\"}", String(Base64.getDecoder().decode(conf.app.api)))
        // Printing to JSON and parsing back must give an equal message.
        assertEquals(conf, HawkscanConf.newBuilder().also { Formatter.parser().merge(conf.toJson(), it) }.build())
    }

    @Test
    fun `a value from the environment map is substituted and an escaped reference is kept`() {
        // A is in the map and is replaced. B is absent, so its default "fallback" is used. The
        // escaped $${A} becomes the literal text ${A} and is not substituted.
        val text = ConfigUtils.replaceEnvVars("a: \${A}\nb: \${B:fallback}\nc: $\${A}", mapOf("A" to "set"))
        assertEquals("a: set\nb: fallback\nc: \${A}", text)
    }

    @Test
    fun `a missing file and invalid YAML are configuration errors`() {
        // The directory is empty at this point, so no default file is found and the error has the
        // missing-file category.
        val noDefault = assertThrows(ConfException::class.java) { Config.resolveDefaultConfigFiles(dir.path) }
        assertEquals(ErrorCategory.CONFIG_VERIFY_LINTING_MISSING_FILE, noDefault.category)
        val missing = assertThrows(ConfException::class.java) {
            Config.parseGalbeVioYamlFiles(listOf(File(dir, "absent.yml").path))
        }
        assertEquals(ErrorCategory.CONFIG_VERIFY_LINTING_MISSING_FILE, missing.category)
        assertThrows(ConfException::class.java) { Config.parseEnvVarsFile(File(dir, "absent.env").path) }
        assertThrows(InvalidYamlFileException::class.java) { parse("app: [unclosed") }
        // Valid YAML is still refused when its top level is a list and not a mapping.
        assertThrows(InvalidYamlFileException::class.java) { parse("- just\n- a list\n") }
    }

    @Test
    fun `unknown properties, wrong types and a missing required field fail validation`() {
        assertThrows(ValidationException::class.java) { parse("app:\n  applicationId: a\n  colour: red\n") }
        assertThrows(ValidationException::class.java) { parse("app:\n  applicationId: a\nhawk:\n  spider:\n    base: maybe\n") }
        // A scalar where an object is expected fails with IllegalStateException, not with a schema
        // ValidationException.
        assertThrows(IllegalStateException::class.java) { parse("app:\n  applicationId: a\nhawk: 3\n") }
        val required = assertThrows(ListValidationException::class.java) { parse("app:\n  env: dev\n") }
        // The single error points at the missing field as a JSON pointer URI.
        assertEquals("#/app/applicationId", required.errors.single().uri.toString())
    }
}
