// Stand-in for the settings service, the networks' bid exchanges and the notice/analytics
// endpoints (tests and the example). start(dir) listens on a free 127.0.0.1 port and sets
// velvovik.endpoint to it. A GET whose path ends with a manager id answers `<dir>/<id>.json` (404
// when missing). A POST with an OpenRTB `imp` bids for imp[0]: price `prices[tagid]` or bidfloor
// + 0.5, nurl/lurl/burl back to `<endpoint>/notice/...`; a tagid in `unfilled` gets 204. Every
// request is kept in `requests`.
package com.velvovik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

object AdService {
    class Request(val path: String, val body: String)

    val requests: MutableList<Request> = Collections.synchronizedList(ArrayList())
    val prices = ConcurrentHashMap<String, Double>()
    val unfilled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var endpoint = ""

    private var server: HttpServer? = null
    private var settingsDir = File(".")

    fun start(settingsDir: File) {
        this.settingsDir = settingsDir
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        this.server = server
        endpoint = "http://127.0.0.1:" + server.address.port
        System.setProperty("velvovik.endpoint", endpoint)
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("velvovik.endpoint")
        requests.clear()
        prices.clear()
        unfilled.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader().readText()
        val path = exchange.requestURI.toString()
        requests.add(Request(path, body))
        val (code, answer) = try {
            if (exchange.requestMethod == "POST") {
                if (body.contains("\"imp\"")) bid(JSONObject(body)) else 200 to "{}"
            } else {
                val file = File(settingsDir, exchange.requestURI.path.substringAfterLast('/') + ".json")
                when {
                    path.contains("/notice/") -> 204 to ""
                    file.isFile -> 200 to file.readText()
                    else -> 404 to ""
                }
            }
        } catch (e: Exception) {
            500 to ""
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun bid(request: JSONObject): Pair<Int, String> {
        val imp = request.getJSONArray("imp").getJSONObject(0)
        val tag = imp.optString("tagid")
        if (tag in unfilled) return 204 to ""
        val price = prices[tag] ?: (imp.optDouble("bidfloor", 0.0) + 0.5)
        val notice = "$endpoint/notice/%s?tag=$tag&price=\${AUCTION_PRICE}"
        val bid = JSONObject()
            .put("id", "bid-$tag")
            .put("impid", imp.optString("id"))
            .put("price", price)
            .put("adm", "ad for imp ${imp.optString("id")} tag $tag")
            .put("nurl", notice.format("win"))
            .put("lurl", notice.format("loss") + "&reason=\${AUCTION_LOSS}")
            .put("burl", notice.format("bill"))
        val seat = JSONObject().put("bid", JSONArray().put(bid))
        return 200 to JSONObject().put("id", request.optString("id")).put("cur", "USD")
            .put("seatbid", JSONArray().put(seat)).toString()
    }
}
