// Replacement of the app's backend, for local runs and tests: HTTP server, router and main.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An HTTP failure: status code, short message and optional field errors. */
class HttpError(val code: Int, message: String, val errors: Map<String, String>? = null) : Exception(message)

/** A reply with an explicit status code, content type or raw bytes. */
class Resp(val code: Int, val body: Any?, val contentType: String = "application/json", val bytes: ByteArray? = null)

/** One multipart part. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** One request as the handlers see it. */
class Req(val ex: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val body: ByteArray) {
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject() else try {
            JsonParser.parseString(String(body, Charsets.UTF_8)).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
        } catch (e: Exception) { throw HttpError(400, "Malformed JSON body") }
    }
    val host: String get() = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1"
    val base: String get() = "http://$host/"
    val bearer: String? get() = ex.requestHeaders.getFirst("Authorization")?.trim()
        ?.let { if (it.startsWith("Bearer ", true)) it.substring(7).trim() else it }?.takeIf { it.isNotEmpty() }

    fun p(name: String) = params.getValue(name)
    fun str(k: String): String? = json.get(k)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun need(k: String, label: String = k): String = str(k)?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw HttpError(422, "$label is required", mapOf(k to "$label is required"))
    fun dbl(k: String): Double? = try { str(k)?.toDouble() } catch (e: NumberFormatException) { throw HttpError(422, "$k must be a number", mapOf(k to "must be a number")) }
    fun int(k: String): Int? = dbl(k)?.toInt()
    fun bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
    fun has(k: String) = json.has(k) && !json.get(k).isJsonNull

    /** Parts of a multipart/form-data body. */
    fun parts(): List<Part> {
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: throw HttpError(400, "Expected multipart/form-data")
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1)
            ?: throw HttpError(400, "Expected multipart/form-data")
        val delim = "--$boundary".toByteArray()
        val out = mutableListOf<Part>()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            var start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            start += 2 // CRLF after the delimiter
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd < 0) break
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), headEnd + 4)
            if (next < 0) break
            val headers = String(body, start, headEnd - start, Charsets.UTF_8).split("\r\n")
            val disp = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            val name = Regex("name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim()
            out += Part(name, fileName, type, body.copyOfRange(headEnd + 4, next))
            pos = next + 2
        }
        return out
    }

    private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pat.size) {
            for (j in pat.indices) if (data[i + j] != pat[j]) continue@outer
            return i
        }
        return -1
    }
}

typealias Handler = (Req) -> Any?

/** Routes requests to handlers; literal segments win over {params}. */
class Router {
    private class Route(val method: String, val segs: List<String>, val handler: Handler)
    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, h: Handler) { routes += Route(method, pattern.trim('/').split("/"), h) }
    fun get(p: String, h: Handler) = add("GET", p, h)
    fun post(p: String, h: Handler) = add("POST", p, h)
    fun put(p: String, h: Handler) = add("PUT", p, h)
    fun delete(p: String, h: Handler) = add("DELETE", p, h)

    fun find(method: String, path: List<String>): Pair<Handler, Map<String, String>>? {
        val hits = routes.filter { r -> r.method == method && r.segs.size == path.size &&
            r.segs.indices.all { i -> r.segs[i].startsWith("{") || r.segs[i] == path[i] } }
        val best = hits.minByOrNull { r -> r.segs.joinToString("") { if (it.startsWith("{")) "1" else "0" } } ?: return null
        val params = best.segs.indices.filter { best.segs[it].startsWith("{") }
            .associate { best.segs[it].trim('{', '}') to path[it] }
        return best.handler to params
    }

    fun pathExists(path: List<String>) = listOf("GET", "POST", "PUT", "DELETE").any { find(it, path) != null }
}

/**
 * The backend replacement. Start with [start] (port 0 picks a free port; the bound port is
 * returned) and end with [stop]. The seed file defaults to the system property "backend.seed"
 * or stubs/backend/seed.json under the working directory. Log lines (OTP and reset codes,
 * consent links) go to [log].
 */
class BackendServer(seedPath: String? = null, val log: (String) -> Unit = { println("[backend] $it") }) {
    val store = Store(File(seedPath ?: System.getProperty("backend.seed") ?: "stubs/backend/seed.json"), log)
    private val router = Router()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        val api = Api(store, router)
        api.authRoutes(); api.productRoutes(); api.applicationRoutes(); api.documentRoutes()
        api.paymentRoutes(); api.referralRoutes()
    }

    /** Binds 127.0.0.1:[port] and returns the bound port. */
    fun start(port: Int = 5001): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        log("listening on http://127.0.0.1:${s.address.port}/")
        return s.address.port
    }

    val port: Int get() = server?.address?.port ?: -1

    fun stop() { server?.stop(0); pool?.shutdownNow(); server = null }

    private fun handle(ex: HttpExchange) {
        val body = try { ex.requestBody.readBytes() } catch (e: Exception) { ByteArray(0) }
        val r = synchronized(store) { render(dispatch(ex, body)) }
        ex.responseHeaders.add("Content-Type", r.contentType)
        val bytes = r.bytes!!
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty() || ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (ex.requestMethod != "HEAD" && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    /** Runs the matching handler; errors become JSON bodies with their status code. */
    private fun dispatch(ex: HttpExchange, body: ByteArray): Resp = try {
        val path = (ex.requestURI.rawPath ?: "/").trim('/').split("/").filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        store.base = "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"}/"
        val hit = router.find(ex.requestMethod.uppercase(), path)
        val result = when {
            hit != null -> hit.first(Req(ex, hit.second, query, body))
            ex.requestMethod == "GET" && path.firstOrNull() == "uploads" -> store.serveFile(path.joinToString("/"))
            router.pathExists(path) -> throw HttpError(405, "Method not allowed")
            else -> throw HttpError(404, "Route not found: ${ex.requestMethod} /${path.joinToString("/")}")
        }
        result as? Resp ?: Resp(200, result)
    } catch (e: HttpError) {
        Resp(e.code, linkedMapOf("success" to false, "message" to e.message, "errors" to e.errors))
    } catch (e: Exception) {
        log("error on ${ex.requestMethod} ${ex.requestURI}: $e"); e.printStackTrace()
        Resp(500, linkedMapOf("success" to false, "message" to "Internal server error"))
    }

    private fun render(r: Resp): Resp = if (r.bytes != null) r
        else Resp(r.code, null, "application/json; charset=utf-8", gson.toJson(r.body).toByteArray())
}

/** Routes plus the state they work on; each area adds its routes through an extension. */
class Api(val s: Store, val r: Router)

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 5001
    BackendServer().start(port)
}
