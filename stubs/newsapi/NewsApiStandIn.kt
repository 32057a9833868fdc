// Stand-in for the news service (newsapi.org, version 1), which these machines cannot reach. It
// answers /v1/sources and /v1/articles from newsapi.json beside it, on the JDK's HTTP server on
// this machine, and serves the placeholder image that the articles name.
package newsapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class NewsApiStandIn {

    private val sources = JSONObject(javaClass.getResource("newsapi.json")!!.readText()).getJSONArray("sources")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The root to give the app as its newsapi.root. */
    val root get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/v1/sources") { exchange ->
            val language = query(exchange)["language"]
            val answer = JSONArray()
            objects(sources).filter { language == null || it.getString("language") == language }.forEach {
                answer.put(JSONObject(it.toString()).apply { remove("articles") })
            }
            send(exchange, 200, JSONObject().put("status", "ok").put("sources", answer))
        }
        server.createContext("/v1/articles") { exchange -> articles(exchange) }
        // The real news service serves no images of its own, since its articles link to images
        // elsewhere. This context exists only for the placeholder that newsapi.json names.
        server.createContext("/images/") { exchange ->
            val image = javaClass.getResource(exchange.requestURI.path.substringAfterLast('/'))?.readBytes()
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(if (image == null) 404 else 200, if (image == null) -1 else image.size.toLong())
            exchange.responseBody.use { if (image != null) it.write(image) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun articles(exchange: HttpExchange) {
        val query = query(exchange)
        val id = query["source"].orEmpty()
        val source = objects(sources).find { it.getString("id") == id }
            ?: return send(exchange, 200, error("sourceDoesntExist", "The news source you've entered ($id) doesn't exist."))
        val orders = source.getJSONArray("sortBysAvailable")
        val order = query["sortBy"].orEmpty().ifEmpty { orders.getString(0) }
        if ((0 until orders.length()).none { orders.getString(it) == order }) {
            return send(exchange, 400, error("sourceUnavailableSortedBy", "The news source you've selected ($id) isn't available sorted by $order."))
        }
        val list = objects(source.getJSONArray("articles"))
        val sorted = when (order) {
            "latest" -> list.sortedByDescending { it.getString("publishedAt") }
            "popular" -> list.sortedByDescending { it.getInt("popularity") }
            else -> list
        }
        val host = "http://" + exchange.requestHeaders.getFirst("Host")
        val answer = JSONArray()
        for (article in sorted) {
            val copy = JSONObject(article.toString())
            // Images of the stand-in's own are named by path; the answer names them in full.
            if (copy.optString("urlToImage").startsWith("/")) copy.put("urlToImage", host + copy.getString("urlToImage"))
            answer.put(copy)
        }
        send(exchange, 200, JSONObject().put("status", "ok").put("source", id).put("sortBy", order).put("articles", answer))
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun error(code: String, message: String) =
        JSONObject().put("status", "error").put("code", code).put("message", message)

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
