/*
 * Stand-in for the Supabase-style backend and the update catalogue, for tests and local runs only:
 * a small HTTP server on 127.0.0.1 that serves the calls the app and the supabase-kt client make.
 * Auth: sign-up, password sign-in (wrong password or unknown user refused), the session user,
 * sign-out, and the browser authorize step, which redirects to the app's callback with a session
 * (the Google sign-in stand-in: no Google is involved). Data: the select on turni_operai_state by
 * user_id and the toi_sync rpc, which stores p_payload when p_revision matches the stored revision
 * and otherwise answers the conflict. Catalogue: the simplex_apps select, answered from the entry
 * the stand-in is given. State lives in memory for as long as the server runs.
 */
package it.selbevan.turnioperai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(var catalogueEntry: JSONObject? = null) {
    private class User(val id: String, val email: String, val password: String)
    private class Row(var payload: String, var revision: Long)

    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, User>()
    private val rows = mutableMapOf<String, Row>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start(): BackendStandIn = apply { server.start() }
    fun stop() = server.stop(0)

    /** The payload stored for the user, or null. */
    fun payloadFor(email: String): String? = synchronized(this) { users[email]?.let { rows[it.id]?.payload } }

    /** Stores a payload for the user directly, as another device would. */
    fun storeFor(email: String, payload: String) = synchronized(this) {
        val id = users.getValue(email).id
        val row = rows.getOrPut(id) { Row(payload, 0) }
        row.payload = payload
        row.revision++
    }

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
            .put("token_type", "bearer").put("expires_in", 3600).put("user", userJson(user))
    }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("aud", "authenticated")
        .put("email", user.email).put("role", "authenticated")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.bufferedReader().readText()
        val caller = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        when {
            path == "/auth/v1/signup" -> {
                val json = JSONObject(body)
                val email = json.getString("email")
                if (email in users) return send(exchange, 422, JSONObject().put("error", "User already registered").put("msg", "User already registered"))
                val user = User(UUID.randomUUID().toString(), email, json.getString("password"))
                users[email] = user
                send(exchange, 200, session(user))
            }
            path == "/auth/v1/token" -> {
                val json = JSONObject(body)
                val user = users[json.optString("email")]
                if (user == null || user.password != json.optString("password"))
                    send(exchange, 400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"))
                else send(exchange, 200, session(user))
            }
            path == "/auth/v1/user" ->
                if (caller == null) send(exchange, 401, JSONObject().put("error", "invalid token")) else send(exchange, 200, userJson(caller))
            path == "/auth/v1/logout" -> {
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::remove)
                exchange.sendResponseHeaders(204, -1); exchange.close()
            }
            path == "/auth/v1/authorize" -> {
                // The browser step: a user per provider signs in at once and returns with a session.
                val email = "${query["provider"]}@standin.local"
                val user = users.getOrPut(email) { User(UUID.randomUUID().toString(), email, UUID.randomUUID().toString()) }
                val s = session(user)
                val fragment = listOf("access_token", "refresh_token", "token_type", "expires_in").joinToString("&") { "$it=${s.get(it)}" }
                exchange.responseHeaders.add("Location", "${query["redirect_to"]}#$fragment")
                exchange.sendResponseHeaders(302, -1); exchange.close()
            }
            path == "/rest/v1/turni_operai_state" -> {
                if (caller == null) return send(exchange, 401, JSONObject().put("error", "unauthorized"))
                val id = query["user_id"]?.removePrefix("eq.")
                val rows = JSONArray()
                this.rows[id]?.takeIf { id == caller.id }?.let {
                    rows.put(JSONObject().put("user_id", id).put("backup_payload", it.payload).put("revision", it.revision))
                }
                send(exchange, 200, rows)
            }
            path == "/rest/v1/rpc/toi_sync" -> {
                if (caller == null) return send(exchange, 401, JSONObject().put("error", "Accedi prima al tuo account"))
                val json = JSONObject(body)
                val row = rows[caller.id]
                val stored = row?.revision ?: 0L
                if (json.getLong("p_revision") != stored) {
                    send(exchange, 200, JSONObject().put("conflict", true).put("backup_payload", row?.payload ?: "").put("revision", stored))
                } else {
                    rows[caller.id] = Row(json.getString("p_payload"), stored + 1)
                    send(exchange, 200, JSONObject().put("conflict", false).put("revision", stored + 1))
                }
            }
            path == "/rest/v1/simplex_apps" -> {
                val entries = JSONArray()
                catalogueEntry?.let { entries.put(JSONObject().put("payload", it)) }
                send(exchange, 200, entries)
            }
            else -> send(exchange, 404, JSONObject().put("error", "not found: $path"))
        }
    }

    private fun send(exchange: HttpExchange, code: Int, json: Any) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
