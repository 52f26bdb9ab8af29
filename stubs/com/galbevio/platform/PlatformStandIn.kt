// Stand-in for the GalbeVio platform, which can't be had here. It serves the platform calls the
// library makes, from in-memory data seeded from a JSON file, and is used by the tests and the
// README example.
package com.galbevio.platform

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.protobuf.Message
import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.ApplicationService.ApplicationScanResult
import com.galbevio.nest.ApplicationService.ListApplicationAlertsResponse
import com.galbevio.nest.ApplicationService.ListApplicationsResponse
import com.galbevio.nest.ApplicationService.NewApplicationEnvRequest
import com.galbevio.nest.ApplicationService.NewApplicationRequest
import com.galbevio.nest.Auth
import com.galbevio.nest.OrganizationMessages.CreateOrUpdatePluginResponse
import com.galbevio.nest.OrganizationMessages.Plugin
import com.galbevio.nest.OrganizationMessages.PluginIdsRequest
import com.galbevio.nest.OrganizationMessages.PluginToOrganizationRequest
import com.galbevio.nest.OrganizationMessages.PluginsResponse
import com.galbevio.nest.ScanResultMessages.ScanAssetDownloadResponse
import com.galbevio.nest.ScanResultMessages.ScanAssetUploadResponse
import com.galbevio.nest.ScanResultMessages.ScanResult
import com.galbevio.nest.TeamMessages.ListTeamsResponse
import com.galbevio.nest.TeamMessages.Team
import com.galbevio.nest.UserMessages.User
import com.galbevio.nest.UserMessages.UserOrganization
import com.galbevio.nest.UserMessages.UserResponse
import com.galbevio.nest.json.Formatter
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.crypto.MACVerifier
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Date
import java.util.UUID

/**
 * The platform's data and routes. Every route but the login and the presigned URLs needs a bearer
 * token signed with the current secret; anything it doesn't know gets 404.
 */
class PlatformStandIn(dataFile: String) {
    private class Account(val userId: String, val orgIds: List<String>)
    private class Org(val org: UserOrganization, val teams: List<Pair<Team, List<String>>>, val plugins: MutableList<Plugin>)
    private class Reply(val code: Int, val body: ByteArray = ByteArray(0))

    private val accounts = mutableMapOf<String, Account>()
    private val orgs = linkedMapOf<String, Org>()
    private val apps = mutableListOf<Application>()
    // Oldest first, so the last scan of an app is its latest.
    private val scans = mutableListOf<ApplicationScanResult>()
    // Uploaded bytes by "scanId/assetType", and presigned tokens to (method, that key).
    private val assets = mutableMapOf<String, ByteArray>()
    private val presigned = mutableMapOf<String, Pair<String, String>>()
    private val random = SecureRandom()
    @Volatile private var secret = randomBytes(32)
    private var server: HttpServer? = null

    init {
        val root = JsonParser.parseString(File(dataFile).readText()).asJsonObject
        root["users"].asJsonArray.map { it.asJsonObject }.forEach { u ->
            accounts[u["apiKey"].asString] = Account(u["id"].asString, u["organizations"].asJsonArray.map { it.asString })
        }
        root["organizations"].asJsonArray.map { it.asJsonObject }.forEach { o ->
            val org = parse<UserOrganization>(o, UserOrganization.newBuilder())
            val teams = o["teams"].asJsonArray.map { t ->
                parse<Team>(t, Team.newBuilder()) to t.asJsonObject["members"].asJsonArray.map { it.asString }
            }
            val plugins = o["plugins"].asJsonArray.map { parse<Plugin>(it, Plugin.newBuilder().setOrganizationId(org.organization.id)) }
            orgs[org.organization.id] = Org(org, teams, plugins.toMutableList())
        }
        root["applications"].asJsonArray.forEach { apps.add(parse<Application>(it, Application.newBuilder())) }
        root["scans"].asJsonArray.forEach { scans.add(parse<ApplicationScanResult>(it, ApplicationScanResult.newBuilder())) }
    }

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int): PlatformStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    /**
     * Replaces the signing secret, so every token issued before is refused with 401.
     */
    fun rotateSigningKey() {
        secret = randomBytes(32)
    }

    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    private fun randomToken() = randomBytes(16).joinToString("") { "%02x".format(it) }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Message> parse(json: Any, builder: Message.Builder): T {
        Formatter.parser().merge(if (json is JsonElement) json.toString() else json as String, builder)
        return builder.build() as T
    }

    private fun ok(msg: Message) = Reply(200, Formatter.printer().print(msg).toByteArray())

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path.trim('/').split('/')
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            when {
                path.size == 2 && path[0] == "presigned" -> presignedUrl(ex, path[1])
                ex.requestMethod == "GET" && path == listOf("api", "login") -> login(ex.requestHeaders.getFirst("X-ApiKey"))
                else -> bearer(ex.requestHeaders.getFirst("Authorization"))
                    ?.let { route(ex, path, query, it) }
                    ?: Reply(401)
            }
        } catch (e: Exception) {
            Reply(400, (e.message ?: e.toString()).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun login(apiKey: String?): Reply {
        val account = accounts[apiKey] ?: return Reply(401)
        val claims = JWTClaimsSet.Builder()
            .subject(account.userId)
            .issueTime(Date())
            .expirationTime(Date(System.currentTimeMillis() + 60 * 60 * 1000))
            .build()
        val jwt = SignedJWT(JWSHeader(JWSAlgorithm.HS256), claims).apply { sign(MACSigner(secret)) }
        return ok(Auth.JWT.newBuilder().setToken(jwt.serialize()).build())
    }

    /**
     * The account of a bearer token that checks against the current secret and has not expired.
     */
    private fun bearer(header: String?): Account? {
        val claims = try {
            val jwt = SignedJWT.parse(header?.removePrefix("Bearer ") ?: return null)
            if (!jwt.verify(MACVerifier(secret))) return null
            jwt.jwtClaimsSet
        } catch (e: Exception) {
            return null
        }
        if (claims.expirationTime?.after(Date()) != true) return null
        return accounts.values.firstOrNull { it.userId == claims.subject }
    }

    private fun route(ex: HttpExchange, path: List<String>, query: Map<String, String>, account: Account): Reply {
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        val body by lazy { ex.requestBody.readBytes().decodeToString() }
        val notFound = Reply(404)
        val org by lazy { path.getOrNull(1)?.let { orgs[it] } }
        val section = path[0]
        val action = path.getOrNull(2)
        return when {
            get && path == listOf("user") -> ok(userResponse(account))

            get && section == "app" && path.size == 3 && action == "list" -> ok(
                ListApplicationsResponse.newBuilder()
                    .addAllApplications(apps.filter { it.organizationId == path[1] && it.applicationId == query["appIds"] })
                    .build()
            )

            post && section == "app" && path.size == 3 && action == "env" -> {
                val app = apps.firstOrNull { it.applicationId == path[1] } ?: return notFound
                val request: NewApplicationEnvRequest = parse(body, NewApplicationEnvRequest.newBuilder())
                ok(app.toBuilder().setEnv(request.env).build().also { apps.add(it) })
            }

            post && section == "app" && path.size == 2 -> {
                if (org == null) return notFound
                val request: NewApplicationRequest = parse(body, NewApplicationRequest.newBuilder())
                val app = Application.newBuilder()
                    .setApplicationId(UUID.randomUUID().toString())
                    .setName(request.name)
                    .setEnv(request.env)
                    .setOrganizationId(path[1])
                    .build()
                ok(app.also { apps.add(it) })
            }

            get && section == "org" && path.size == 3 && action == "team" -> ok(
                ListTeamsResponse.newBuilder()
                    .addAllTeams((org ?: return notFound).teams.filter { query["userId"] in it.second }.map { it.first })
                    .build()
            )

            get && section == "org" && path.size == 3 && action == "script" ->
                ok(PluginsResponse.newBuilder().addAllPlugins((org ?: return notFound).plugins).build())

            post && section == "org" && path.size == 3 && action == "script" -> {
                val plugins = (org ?: return notFound).plugins
                val request: PluginToOrganizationRequest = parse(body, PluginToOrganizationRequest.newBuilder())
                // Custom script ids start at 1000000 and are unique across organizations.
                val id = maxOf(999_999L, orgs.values.flatMap { it.plugins }.maxOfOrNull { it.pluginId } ?: 0L) + 1
                plugins.add(Plugin.newBuilder().setPluginId(id).setName(request.name).setOrganizationId(path[1]).build())
                ok(CreateOrUpdatePluginResponse.newBuilder().setPluginId(id).build())
            }

            post && section == "org" && path.size == 4 && action == "script" && path[3] == "verify" -> {
                val known = (org ?: return notFound).plugins.map { it.pluginId }
                val request: PluginIdsRequest = parse(body, PluginIdsRequest.newBuilder())
                if (known.containsAll(request.pluginIdsList)) Reply(200, "{}".toByteArray()) else Reply(400)
            }

            section == "scan" -> scanRoute(ex, path, query, if (post) body else "") ?: notFound

            else -> notFound
        }
    }

    private fun scanRoute(ex: HttpExchange, path: List<String>, query: Map<String, String>, body: String): Reply? {
        val get = ex.requestMethod == "GET"
        val index = scans.indexOfFirst { it.scan.id == path.getOrNull(1) }
        return when {
            ex.requestMethod == "POST" && path.size == 3 -> {
                val message: ScanResult = parse(body, ScanResult.newBuilder())
                val result = if (path[2] == "before") {
                    if (apps.none { it.applicationId == path[1] }) return null
                    ApplicationScanResult.newBuilder().apply {
                        scanBuilder.setId(message.scanId).setApplicationId(path[1]).setEnv(message.env).setStatus("before")
                    }.build().also { scans.add(it) }
                } else {
                    val at = scans.indexOfFirst { it.scan.id == message.scanId }
                    if (at < 0) return null
                    scans[at].toBuilder().apply { scanBuilder.setStatus(path[2]) }.build().also { scans[at] = it }
                }
                ok(result.scan)
            }

            get && path.size == 3 && path[2] == "alerts" -> {
                if (index < 0) return null
                val pageSize = query["pageSize"]?.toInt() ?: Int.MAX_VALUE
                val result = scans[index].toBuilder().clearApplicationAlerts()
                    .addAllApplicationAlerts(scans[index].applicationAlertsList.take(pageSize))
                ok(ListApplicationAlertsResponse.newBuilder().addApplicationScanResults(result).build())
            }

            get && path.size == 3 && path[2] == "asset-upload" -> {
                val scanId = query["scanId"] ?: return null
                val assetType = query["assetType"] ?: return null
                ok(ScanAssetUploadResponse.newBuilder().setUrl(presign(ex, "PUT", "$scanId/$assetType")).build())
            }

            get && path.size == 3 && path[2] == "log" -> {
                // Asset type 1 is LOG.
                if ("${path[1]}/1" !in assets) return null
                ok(ScanAssetDownloadResponse.newBuilder().setUrl(presign(ex, "GET", "${path[1]}/1")).build())
            }

            get && path.size == 2 && path[1] in orgs -> {
                val orgAppIds = apps.filter { it.organizationId == path[1] }.map { it.applicationId }
                val matching = scans.filter { it.scan.applicationId == query["appIds"] && it.scan.applicationId in orgAppIds }
                val ordered = if (query["sortDir"] == "desc") matching.reversed() else matching
                ok(
                    ListApplicationAlertsResponse.newBuilder()
                        .addAllApplicationScanResults(ordered.take(query["pageSize"]?.toInt() ?: Int.MAX_VALUE))
                        .build()
                )
            }

            else -> null
        }
    }

    private fun presign(ex: HttpExchange, method: String, key: String): String {
        val token = randomToken()
        presigned[token] = method to key
        return "http://${ex.requestHeaders.getFirst("Host")}/presigned/$token"
    }

    /**
     * A presigned URL needs no bearer token: its random token is the signature.
     */
    private fun presignedUrl(ex: HttpExchange, token: String): Reply {
        val (method, key) = presigned[token] ?: return Reply(404)
        return when {
            method != ex.requestMethod -> Reply(403)
            method == "PUT" -> {
                assets[key] = ex.requestBody.readBytes()
                Reply(200)
            }
            else -> Reply(200, assets[key] ?: return Reply(404))
        }
    }

    private fun userResponse(account: Account): UserResponse {
        val userOrgs = account.orgIds.mapNotNull { orgs[it]?.org }
        return UserResponse.newBuilder()
            .setUser(User.newBuilder().setId(account.userId).apply { externalBuilder.addAllOrganizations(userOrgs) })
            .addAllOrganizations(userOrgs)
            .build()
    }
}

/**
 * PORT DATAFILE: starts the stand-in and prints its URL; port 0 picks a free one.
 */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: PlatformStandIn PORT DATAFILE" }
    val platform = PlatformStandIn(args[1]).start(args[0].toInt())
    println("GalbeVio platform stand-in listening at ${platform.url}")
}
