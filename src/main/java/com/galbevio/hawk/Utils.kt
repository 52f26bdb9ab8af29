package com.galbevio.hawk

import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.http.HttpClientImpl
import com.galbevio.nest.ApplicationService.ApplicationAlert
import com.galbevio.nest.TalonMessages.TalonError
import com.galbevio.nest.TalonMessages.TalonScanResponse
import com.galbevio.nest.UserMessages.UserOrganization
import com.galbevio.zap.extension.talon.client.BasicHttpClient
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient
import com.galbevio.zap.extension.talon.hawkscan.api.ErrorCategory
import com.galbevio.zap.extension.talon.hawkscan.api.FeatureFlagNotEnabledException
import com.galbevio.zap.extension.talon.hawkscan.api.HawkScanTargetNotFoundException
import com.galbevio.zap.extension.talon.hawkscan.api.ScanPolicyException
import com.galbevio.zap.extension.talon.hawkscan.api.UnsupportedException
import com.galbevio.zap.logger.LoggerUtils
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.util.toMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.time.Instant
import java.util.Properties
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.reflect.KClass
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.apache.log4j.Logger

object Utils {
    private val LOG = Logger.getLogger(this::class.java)

    val urlProtocolRE = Regex("^(http|https)://", setOf(RegexOption.IGNORE_CASE))

    // Plugin ids at or above this value belong to custom scripts
    const val CustomScriptMinId = 1000000

    const val ActiveScriptScanId = 50000

    const val ActiveScriptLimit = 50

    /**
     * Map of feature flag to policies allowed
     */
    private val policiesEnabledByFeatureFlag = mapOf(
        "LOG4SHELL" to listOf("LOG4SHELL_SCANPOLICY")
    )

    fun hawkScanVersion(): String {
        val prop = Properties()
        this::class.java.getResourceAsStream("/version.properties").use { prop.load(it) }
        // A missing "version" key yields "no version".
        return prop.getProperty("version") ?: "no version"
    }

    fun List<ApplicationAlert>.filterPlugins(
        isCustomScriptId: Boolean = false
    ): List<ApplicationAlert> {
        // Ids of 1000000 and above count as custom scripts. For example, "999999" is kept by the
        // default filter and "1000000" by the custom one.
        return if (isCustomScriptId) {
            filterByPluginId(boolDefault = false)
            { pluginId -> pluginId >= CustomScriptMinId }
        } else {
            filterByPluginId(boolDefault = true)
            { pluginId -> pluginId < CustomScriptMinId }
        }
    }

    fun jarLocation(k: KClass<*>): String {
        val codeSource = k.java.protectionDomain.codeSource
        val jarFile = File(codeSource.location.toURI())
        // This is the directory that holds the jar or class folder that k was loaded from.
        return jarFile.parent
    }

    fun List<ApplicationAlert>.filterByPluginId(
        boolDefault: Boolean,
        comparison: (Long) -> Boolean
    ): List<ApplicationAlert> {
        // A pluginId that does not parse as a Long gets boolDefault. Standard filtering keeps ids
        // like "abc", and custom-script filtering drops them.
        return filter { alert ->
            when (val id = alert.pluginId.toLongOrNull()) {
                null -> boolDefault
                else -> comparison(id)
            }
        }
    }

    fun errorResponse(
        category: String,
        label: String,
        errorMsg: String?,
        stacktrace: String? = null,
        helpUrls: Set<String> = setOf(),
    ): TalonScanResponse {
        return TalonScanResponse.newBuilder()
            .setError(talonError(category, label, errorMsg, stacktrace, helpUrls))
            .build()
    }

    /**
     * Creates Talon error that can be used in TalonScanResponse
     */
    fun talonError(
        category: String,
        label: String,
        errorMsg: String?,
        stacktrace: String? = null,
        helpUrls: Set<String> = setOf(),
    ): TalonError {
        return TalonError.newBuilder()
            .setCategory(category)
            .setMessage(errorMsg ?: "")
            .setStacktrace(stacktrace ?: "")
            .setLabel(label)
            .addAllHelpUrls(helpUrls)
            .build()
    }

    /**
     * Returns port expressed as ":port" if it's set or empty string if it's not
     */
    fun portPart(uri: URI): String {
        if (uri.port == -1) return ""
        return ":${uri.port}"
    }

    fun redact(text: String, tokens: List<String>): String = LoggerUtils.redact(text, tokens)

    fun getHttpClient(): HttpClientImpl = HttpClientImpl()

    fun architecture(): String {
        val arch = System.getProperty("os.arch", "")
        // Any value other than "aarch64", including a missing property, is reported as amd64.
        return if (arch == "aarch64") "arm64" else "amd64"
    }

    fun validatePolicyByOrganizations(policyName: String?, organizations: Set<UserOrganization>): Unit? {
        if (policyName == null) return null

        // Every organization must allow the policy. An empty set passes and returns Unit, while a
        // null policyName returns null.
        for (org: UserOrganization in organizations) {
            if (!validatePolicy(policyName, org)) {
                throw ScanPolicyException("$policyName is not enabled for this Organization. Please contact the Org owner or support@vendor.example")
            }
        }
        return Unit
    }

    fun validateFeatureByOrganizations(requiredFeatures: List<String>, organizations: Set<UserOrganization>, featureName: String) {

        // Every organization must have all required features enabled. An empty requiredFeatures
        // list always passes.
        for (org: UserOrganization in organizations) {
            val orgFeatures = org.featuresList.filter { it.enabled }.map { it.name }
            if (!validateFeature(requiredFeatures, orgFeatures)) {
                throw FeatureFlagNotEnabledException("The $featureName feature is not enabled for your organization. Please contact your sales representative to access " + featureName)
            }
        }
    }

    fun validateFeature(requiredFeatures: List<String>, enabledFeatures: List<String>): Boolean {
        return enabledFeatures.containsAll(requiredFeatures)
    }

    /**
     * Returns `true` if the policy needs no feature flag or all features it needs are in `enabledFeatures`
     *
     * @param policyName Scan policy name to check for
     * @param enabledFeatures list of features enabled for organization
     */
    fun isAllowedPolicy(policyName: String, enabledFeatures: List<String>): Boolean {
        // The features needed are those whose allowed policies list policyName. A policy that no
        // feature lists needs none, and a listed one needs every such feature enabled.
        val neededFeatures = policiesEnabledByFeatureFlag.filterValues { policyName in it }.keys

        return enabledFeatures.containsAll(neededFeatures)
    }

    fun validatePolicy(policyName: String, organization: UserOrganization): Boolean {
        val enabledFeatures = organization.featuresList.filter { it.enabled }.map { it.name }
        return isAllowedPolicy(policyName, enabledFeatures)
    }


    fun shMacro(it: String): String {
        // For example, "HOST" becomes "GALBEVIO_HOST".
        return "GALBEVIO_${it}"
    }

    fun waitZAPSocketToBecomeAvailable(
        port: Int,
        host: String = "localhost",
        pollDelay: Long = 100,
        timeout: Long = 60_000
    ) {
        val startTime = Instant.now()
        var connected = false

        do {
            try {
                val socket = Socket()
                // The probe socket is closed whether or not the connect succeeds.
                socket.use { it.connect(InetSocketAddress(host, port), 12000) }
                LOG.info("ZAP available @ $host:$port")
                connected = true
            } catch (e: ConnectException) {
            } finally {
                // Checked after every failed attempt, so the total wait can go past timeout by up to
                // one connect attempt plus pollDelay.
                if (!connected && Instant.now() > startTime.plusMillis(timeout)) {
                    throw IOException("Unable to connect to $host:$port after ${timeout / 1000} seconds")
                }
                Thread.sleep(pollDelay)
            }
        } while (!connected)
    }

    @ExperimentalCoroutinesApi
    fun waitForTargetToBeAvailable(
        asyncScope: AsyncJobScope,
        targetHost: String,
        path: String = "",
        requestBody: String = "",
        requestType: String = "GET",
        pollDelay: Long = 0,
        timeout: Long = 0,
    ) {
        val targetUrl = targetHost + path
        var connected = false
        val startTime = Instant.now()

        do {
            val httpClient = GalbeVioApiClient.defaultHttpClient(expectSuccessResponse = false)
            try {
                val client = BasicHttpClient(
                    asyncScope,
                    httpClient
                )
                // Methods match case-insensitively, so "get", "GET" and "Get" are the same. PUT
                // goes through the same post call as POST.
                val responseHeadersStr = when (requestType.lowercase()) {
                    "get" -> {
                        client.get(targetUrl) { headerString() }
                    }
                    "put", "post" -> {
                        client.post(targetUrl, { reqBuilder ->
                            reqBuilder.url(targetUrl)
                            // An empty body is left unset rather than sent as an empty string.
                            if (requestBody.isNotEmpty()) {
                                reqBuilder.body = requestBody
                            }
                        }) { headerString() }
                    }
                    else -> {
                        throw UnsupportedException("Unsupported http request method '$requestType', GET, PUT, POST are supported.")
                    }
                }

                LOG.info("target check: $responseHeadersStr")
                connected = true
            } catch (e: Exception) {
                when (e) {
                    is ConnectException, is SocketTimeoutException -> {
                        LOG.debug("Target $targetUrl not ready yet", e)
                        // With a timeout of zero or less there is a single attempt, and a connect
                        // or socket timeout fails at once.
                        if (timeout <= 0) {
                            val errorMsg = "Unable to access $targetUrl. Check if the web server is listening on the specified port."
                            throw HawkScanTargetNotFoundException(errorMsg, e, ErrorCategory.APP_DISCOVERY_HOST_NOT_AVAILABLE)
                        }
                    }
                    else -> {
                        throw e
                    }
                }
            } finally {
                // Each attempt builds its own client, so each one is closed here.
                httpClient.close()
                // A positive timeout is only checked here, after each failed attempt, so the loop
                // keeps polling connection and read timeouts until it runs out.
                if (!connected && Instant.now() > startTime.plusMillis(timeout) && timeout > 0) {
                    val errorMsg = "Unable to access $targetUrl. Check if the web server is listening on the specified port."
                    throw HawkScanTargetNotFoundException(errorMsg, null, ErrorCategory.APP_DISCOVERY_HOST_NOT_AVAILABLE)
                }
                Thread.sleep(pollDelay)
            }
        } while (!connected)
    }

    /**
     * Checks if given port can be used to listen on localhost
     *
     * @param port TCP port to check
     * @return `true` if port is available
     */
    fun localhostPortAvailable(port: Int, backlog: Int = 50): Boolean =
        try {
            // The socket is closed right away, so the port is only known to be free at the moment
            // of the check. Errors other than BindException propagate.
            val serverSocket = ServerSocket(port, backlog, InetAddress.getByName("localhost"))
            LOG.debug("Port ${serverSocket.localPort} available")
            serverSocket.close()
            true
        } catch (e: BindException) {
            LOG.warn("Port $port unavailable, trying another.")
            false
        }

    /**
     * Performs check of ports between start and end
     *
     * @param start first port to check
     * @param end last port to check
     * @return the first available port between start and end
     */
    fun findTcpPort(start: Int, end: Int): Int {
        // start must be at least 1024 and no greater than end. Ports are tried in order, and the
        // first one that binds wins.
        if (start > end || start < 1024) {
            throw IllegalArgumentException("Starting port must less than the end port and greater than 1024.")
        }

        val port = (start..end).firstOrNull { localhostPortAvailable(it) }

        if (port != null) {
            return port
        }

        val error = "No ports available from $start to $end"
        throw IOException(error)
    }

    /**
     * Creates a Regex pattern which ignores case, comments, unix line endings,
     * and whose dot matches with all line endings as well.
     *
     * Can be used to negate match via `negate` parameter
     *
     * @param pattern to make into a [Pattern] object
     * @param negate if `true`, will prepend the pattern with a negation group
     * @return a [Pattern] object
     */
    fun getRegexDotAll(pattern: String, negate: Boolean = false): Pattern {
        // Negation matches any input that is not wholly the pattern. "foo" negated matches
        // "foobar" and "bar", but not "FOO", because case is ignored.
        val regex = if (negate) """^(?!$pattern$).*$""" else pattern
        // Because of COMMENTS, whitespace in the pattern is ignored and # starts a comment, so
        // literal spaces or # need escaping.
        return regex.toRegex(
            setOf(
                RegexOption.DOT_MATCHES_ALL,
                RegexOption.IGNORE_CASE,
                RegexOption.COMMENTS,
                RegexOption.UNIX_LINES
            )
        ).toPattern()
    }

    /**
     * Creates a zip with `data` as a single entry zip
     */
    fun createSingleEntryZip(fileName: String, data: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).apply {
            putNextEntry(ZipEntry(fileName))
            write(data)
            closeEntry()
            // Closing writes the zip's central directory. Reading baos before this would give
            // bytes that are not a complete zip.
            close()
        }

        return baos.toByteArray()
    }

    const val HAWKSCAN_BASE_CONFIG_KEY = "hawkscan"
    const val HAWKSCAN_TALON_CONF_PROTO_FILE = "talonConfProtoFile"
}

fun HttpResponse.headerString(): String {
    val headersStr = headers
        .toMap()
        .toList()
        .fold("") { acc, p ->
            val sep = if (acc.isEmpty()) {
                ""
            } else "\n"
            // Each value of a multi-valued header gets its own "Name: value" line instead of being
            // comma-joined.
            val hVals = p.second.fold("") { acc1, s ->
                val sep1 = if (acc1.isEmpty()) {
                    ""
                } else "\n"
                "${acc1}${sep1}${p.first}: $s"
            }
            "${acc}${sep}${hVals}"
        }
    // With no headers, the result ends with a newline after the status description.
    return "${this.request.url}\n${this.status.description}\n${headersStr}"
}
