// Stand-in for the SDK maker's servers (remote config and its storage fallback, the logging endpoint,
// tracker pings, the ad server) and for GAM's server-to-server ad endpoint, for tests and the example: an HTTP server on a loopback port that serves the JSON
// it is given.
package com.gartebex.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.Deflater

/**
 * Serves the main, Amazon price (v=amzpp) and targeting (v=targeting) configs under /v1/mainconfig,
 * and the main config under the storage path, encoded as the remote-config format requires. A request
 * whose `t` equals the config's `updatedAt` gets an empty body ("not modified"); a config not given is
 * a 404. Point the SDK at it with the `gartebex.configServer` system property set to [url].
 *
 * The logging endpoint is [url]/events: each POSTed batch is kept in [eventBatches]. Any GET under
 * /track/ is a tracker ping, kept in [trackerPings].
 *
 * The ad server is [url]/v1/rapi (the config's `garteBexEndPointUrl` is [url]/): it answers with the
 * [ads] whose `adslot_type` (the stand-in's own key, for slots such as unified or carousels that serve
 * other ad types; `ad_type` when absent) equals the request's `adslot_type` and whose `adunit_id`,
 * where set, equals the request's; no match is a success with no ads. A GET of a path in [files] (an
 * image, a video) answers with its bytes.
 *
 * GAM's S2S endpoint is [url]/gampad/ads (set `gartebex.gamS2SUrl` to it): the ad string is computed
 * from the signal, sizes and targeting; with `sra_urls` the reply holds one slot per ad unit, filled
 * unless the unit's name contains "nofill". A signal for an ad unit whose name contains "error" gets a
 * 500, one whose name contains "empty" or "nofill" an empty body.
 */
class StandInServer {
    @Volatile var mainConfig: JsonObject? = null
    @Volatile var amazonConfig: JsonObject? = null
    @Volatile var targetingConfig: JsonObject? = null

    /** The ads the ad server serves, in the shape of the SDK's `Ad`. */
    val ads: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Bytes served by path, such as `/image.png`. */
    val files: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()

    /** The event batches posted to /events, in order. */
    val eventBatches: MutableList<JsonArray> = CopyOnWriteArrayList()

    /** Path and query of every tracker ping. */
    val trackerPings: MutableList<String> = CopyOnWriteArrayList()

    /** Path and query of every request received, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(uri.toString())
        if (uri.path == "/events" && exchange.requestMethod == "POST") {
            eventBatches.add(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonArray)
            return respond(exchange, 200, "")
        }
        if (uri.path.startsWith("/track/")) {
            trackerPings.add(uri.toString())
            return respond(exchange, 200, "")
        }
        files[uri.path]?.let { bytes ->
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            return exchange.responseBody.use { it.write(bytes) }
        }
        val query = parseQuery(uri.rawQuery)
        if (uri.path == "/gampad/ads") {
            val signalUnit = String(Base64.getUrlDecoder().decode(query["gsig"].orEmpty())).substringAfter(':')
            return when {
                "error" in signalUnit -> respond(exchange, 500, "server error")
                "empty" in signalUnit || "nofill" in signalUnit -> respond(exchange, 200, "")
                else -> respond(exchange, 200, gamAds(query))
            }
        }
        if (uri.path == "/v1/rapi") {
            val served = JsonArray()
            ads.filter { ad ->
                (ad.get("adslot_type") ?: ad.get("ad_type"))?.asString == query["adslot_type"] &&
                    (ad.get("adunit_id") == null || ad.get("adunit_id").asString == query["adunit_id"])
            }.forEach { served.add(it) }
            return respond(exchange, 200, JsonObject().apply { addProperty("success", true); add("ads", served) }.toString())
        }
        val config = when {
            uri.path == "/v1/mainconfig" && query["v"] == "amzpp" -> amazonConfig
            uri.path == "/v1/mainconfig" && query["v"] == "targeting" -> targetingConfig
            uri.path == "/v1/mainconfig" || uri.path.startsWith("/remote-config-orchestration-sdk/") -> mainConfig
            else -> null
        }
        when {
            config == null -> respond(exchange, 404, "not found")
            query["t"] != null && query["t"] == config.get("updatedAt")?.asString -> respond(exchange, 200, "")
            else -> respond(exchange, 200, encode(config.toString()))
        }
    }

    private fun gamAds(query: Map<String, String>): String {
        val ad = "ad(${query["gsig"]};${query["sz"].orEmpty()};${query["cust_params"].orEmpty()})"
        val units = query["sra_urls"]?.split(',')?.map { it.removePrefix("iu=") } ?: return ad
        val slots = JsonArray()
        units.forEach { unit ->
            val networks = JsonArray()
            if ("nofill" !in unit) networks.add(JsonObject().apply { addProperty("ad", "$ad@$unit") })
            slots.add(JsonObject().apply { addProperty("iu", unit); add("ad_networks", networks) })
        }
        return JsonObject().apply { add("slots", slots) }.toString()
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(query: String?): Map<String, String> =
        query.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    companion object {
        private const val KEY = "ij3ehrwbefid9eu3h2jwrfuidiehw3jb2wfruidbgihrejbrw3efruioSDHUIAHDFUIIUWHR#IRHIOWNEIRO#"

        /** The remote-config format: zlib-deflated UTF-8, XORed with the repeating key, in Base64. */
        fun encode(json: String): String {
            val deflater = Deflater().apply { setInput(json.toByteArray()); finish() }
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            deflater.end()
            val bytes = out.toByteArray().mapIndexed { i, b -> (b.toInt() xor KEY[i % KEY.length].code).toByte() }
            return Base64.getEncoder().encodeToString(bytes.toByteArray())
        }
    }
}
