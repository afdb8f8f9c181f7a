// Stand-in for ip-api's JSON API (http://ip-api.com/), which these machines cannot reach: a small
// HTTP server on a free localhost port. GET /json looks up the caller's own address, GET /json/{ip}
// the asked one, in the address ranges of ip-ranges.csv beside this file; an address in no range,
// or not an address, gets the service's failed answer (status "fail" with a message).
package ipapi

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class IpApiServer : AutoCloseable {
    private class Range(val start: Long, val prefix: Int, val fields: Map<String, String>)

    private val ranges = javaClass.getResourceAsStream("/ip-ranges.csv")!!.bufferedReader().readLines().let { lines ->
        val header = lines.first().split(',')
        lines.drop(1).filter { it.isNotBlank() }.map { line ->
            val values = line.split(',')
            val (address, prefix) = values[0].split('/')
            Range(toNumber(address)!!, prefix.toInt(), header.zip(values).drop(1).toMap())
        }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/json") { exchange ->
            val asked = exchange.requestURI.path.removePrefix("/json").removePrefix("/")
            val ip = asked.ifEmpty { exchange.remoteAddress.address.hostAddress }
            val body = Gson().toJson(lookup(ip)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val baseUrl: String get() = "http://localhost:${server.address.port}/"

    fun lookup(ip: String): Map<String, String> {
        val number = toNumber(ip) ?: return mapOf("status" to "fail", "message" to "invalid query", "query" to ip)
        val range = ranges.firstOrNull { number ushr (32 - it.prefix) == it.start ushr (32 - it.prefix) }
            ?: return mapOf("status" to "fail", "message" to "reserved range", "query" to ip)
        return mapOf("status" to "success") + range.fields + ("query" to ip)
    }

    override fun close() = server.stop(0)

    private fun toNumber(ip: String): Long? {
        val parts = ip.split('.').map { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it == null || it !in 0..255 }) return null
        return parts.fold(0L) { acc, part -> acc * 256 + part!! }
    }
}
