// Stand-in for the Supabase backend (auth, PostgREST, storage and the api-proxy edge function),
// started in-process by the tests and by the start. It listens on this machine at the address
// that the app's setting (src/main/res/values/supabase.xml) names, and hands the rest calls on to
// the PostgreSQL that stubs/db.sh starts.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json") {
    constructor(status: Int, json: JsonElement) : this(status, json.toString().toByteArray())
}

class Request(val method: String, val path: String, val query: List<Pair<String, String>>, val headers: Map<String, String>, val body: ByteArray) {
    val json: JsonElement by lazy { Json.parseToJsonElement(body.decodeToString()) }
    fun param(name: String) = query.firstOrNull { it.first == name }?.second
    val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")
}

private class User(val id: String, val email: String, var password: String, var metadata: JsonObject)

object StandIn {
    private val setting = File("src/main/res/values/supabase.xml").readText()
    val url: String = Regex("name=\"supabase_url\"[^>]*>([^<]+)<").find(setting)!!.groupValues[1]
    private val key = Regex("name=\"supabase_key\"[^>]*>([^<]+)<").find(setting)!!.groupValues[1]

    /**
     * Users and tokens live only in memory and vanish with the process while table rows stay in
     * PostgreSQL, unlike Supabase, which keeps users in its database.
     */
    private val users = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** Stored objects by bucket path. */
    val objects = ConcurrentHashMap<String, ByteArray>()
    /** Feedback messages received through the api-proxy, oldest first. */
    val feedback = CopyOnWriteArrayList<JsonObject>()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val uri = URI(url)
        server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange -> exchange.use { respond(it, route(read(it))) } }
            start()
        }
    }

    private fun read(exchange: HttpExchange): Request {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        return Request(exchange.requestMethod, exchange.requestURI.path, query, headers, exchange.requestBody.readBytes())
    }

    private fun respond(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.add("Content-Type", reply.type)
        val length = if (reply.body.isEmpty()) -1L else reply.body.size.toLong()
        exchange.sendResponseHeaders(reply.status, length)
        if (length > 0) exchange.responseBody.write(reply.body)
    }

    private fun route(req: Request): Reply = try {
        when {
            // The edge function is called with the user's token alone; the other routes carry the key.
            req.path == "/functions/v1/api-proxy" -> apiProxy(req)
            req.headers["apikey"] != key -> error(401, "invalid_api_key", "Invalid API key")
            req.path.startsWith("/auth/v1/") -> auth(req, req.path.removePrefix("/auth/v1/"))
            req.path.startsWith("/rest/v1/") -> Rest.handle(req, req.path.removePrefix("/rest/v1/"))
            req.path.startsWith("/storage/v1/object/") -> storage(req, req.path.removePrefix("/storage/v1/object/"))
            else -> error(404, "not_found", "No route for ${req.path}")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Reply(500, buildJsonObject { put("message", e.message ?: e.toString()) })
    }

    fun error(status: Int, code: String, msg: String) =
        Reply(status, buildJsonObject { put("error_code", code); put("msg", msg); put("code", status) })

    private fun weakPassword() = Reply(422, Json.parseToJsonElement(
        """{"error_code":"weak_password","msg":"Password should be at least 6 characters.","weak_password":{"reasons":["length"]}}"""
    ))

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", user.email)
        // created_at is always the epoch in this stub, unlike Supabase, which reports the signup
        // time.
        put("user_metadata", user.metadata); put("created_at", Instant.EPOCH.toString())
    }

    private fun session(user: User): Reply {
        // Tokens here are random UUIDs that never lapse despite expires_in, unlike Supabase, which
        // issues signed JWTs that expire.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return Reply(200, buildJsonObject {
            put("access_token", access); put("refresh_token", refresh); put("token_type", "bearer")
            put("expires_in", 3600); put("user", userJson(user))
        })
    }

    private fun currentUser(req: Request): User? = req.bearer?.let { accessTokens[it] }?.let { users[it] }

    private fun auth(req: Request, route: String): Reply {
        val body = if (req.body.isEmpty()) null else req.json.jsonObject
        fun field(name: String) = body?.get(name)?.jsonPrimitive?.content.orEmpty()
        return when {
            route == "signup" -> {
                val email = field("email").lowercase()
                when {
                    users.values.any { it.email == email } -> error(422, "user_already_exists", "User already registered")
                    field("password").length < 6 -> weakPassword()
                    else -> {
                        val user = User(UUID.randomUUID().toString(), email, field("password"), body?.get("data")?.jsonObject ?: JsonObject(emptyMap()))
                        users[user.id] = user
                        session(user)
                    }
                }
            }
            route == "token" && req.param("grant_type") == "password" -> {
                val user = users.values.firstOrNull { it.email == field("email").lowercase() && it.password == field("password") }
                if (user == null) error(400, "invalid_credentials", "Invalid login credentials") else session(user)
            }
            route == "token" && req.param("grant_type") == "refresh_token" -> {
                val user = refreshTokens.remove(field("refresh_token"))?.let { users[it] }
                if (user == null) error(400, "refresh_token_not_found", "Invalid Refresh Token") else session(user)
            }
            route == "user" -> {
                val user = currentUser(req) ?: return error(401, "bad_jwt", "invalid JWT")
                // Only password and data are applied here; an email in the body is ignored, unlike
                // Supabase, which accepts an email change.
                if (req.method == "PUT") {
                    body?.get("password")?.jsonPrimitive?.content?.let { if (it.length < 6) return weakPassword(); user.password = it }
                    body?.get("data")?.let { user.metadata = JsonObject(user.metadata + it.jsonObject) }
                }
                Reply(200, userJson(user))
            }
            // Logout drops just this access token and leaves refresh tokens usable, unlike
            // Supabase, which revokes the session's refresh tokens.
            route == "logout" -> { req.bearer?.let { accessTokens.remove(it) }; Reply(204) }
            else -> error(404, "not_found", "No auth route $route")
        }
    }

    private fun storage(req: Request, route: String): Reply {
        // Any signed-in user may read or write any path in this stub, unlike Supabase Storage,
        // which applies the bucket's policies.
        currentUser(req) ?: return error(401, "Unauthorized", "invalid JWT")
        return when (req.method) {
            "POST", "PUT" -> {
                if (objects.containsKey(route) && req.headers["x-upsert"] != "true") return error(409, "Duplicate", "The resource already exists")
                objects[route] = req.body
                Reply(200, buildJsonObject { put("Key", route); put("Id", UUID.randomUUID().toString()) })
            }
            else -> objects[route.removePrefix("authenticated/")]?.let { Reply(200, it, "application/octet-stream") }
                ?: Reply(400, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") })
        }
    }

    private fun apiProxy(req: Request): Reply {
        val user = currentUser(req) ?: return error(401, "unauthorized", "Missing or invalid token")
        val body = req.json.jsonObject
        return when (body["kind"]?.jsonPrimitive?.content) {
            "feedback" -> {
                feedback.add(JsonObject(body + ("user_id" to kotlinx.serialization.json.JsonPrimitive(user.id))))
                Reply(200, buildJsonObject { put("ok", true) })
            }
            "rates" -> Reply(200, buildJsonObject { put("data", Json.parseToJsonElement(File("stubs/rates.json").readText())) })
            "scan" -> {
                val image = Base64.getDecoder().decode(body["image"]!!.jsonPrimitive.content)
                Reply(200, buildJsonObject { put("result", buildJsonObject { put("response", ReceiptOcr.read(image)) }) })
            }
            else -> error(400, "bad_request", "Unknown kind")
        }
    }
}
