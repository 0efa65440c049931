// Stand-in for the update server, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers ApiInterface's checkLatestVersion from a releases data file (CheckVersionResponse JSON
// objects) and serves the APK files named there, which lie beside that file.
package updateserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder

class UpdateServer(private val releases: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/latestVersion") { exchange ->
            val asked = query(exchange)["regionCode"]
            // The newest release for the asked value that is not deleted; its appUrl is resolved
            // against this server.
            val release = Gson().fromJson(releases.readText(), JsonArray::class.java)
                .map { it.asJsonObject }
                .filter { it["regionCode"]?.asString == asked && it["isDeleted"]?.asBoolean != true }
                .maxByOrNull { it["appVersion"].asString.toInt() }
            if (release == null) {
                send(exchange, 404, "No release for $asked".toByteArray())
            } else {
                release.addProperty("appUrl", URL(URL(baseUrl), release["appUrl"].asString).toString())
                send(exchange, 200, release.toString().toByteArray())
            }
        }
        server.createContext("/") { exchange ->
            val dir = releases.absoluteFile.parentFile.canonicalFile
            val file = File(dir, exchange.requestURI.path).canonicalFile
            if (file.parentFile == dir && file.isFile) {
                send(exchange, 200, file.readBytes())
            } else {
                send(exchange, 404, "Not found".toByteArray())
            }
        }
        server.start()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)
}
