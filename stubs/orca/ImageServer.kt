/*
 * Stand-in, not the SDK's code: the web server that orca's notification images come from, played
 * by a small HTTP server on this machine's loopback address serving the files in stubs/images.
 */
package orca

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object ImageServer {
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val file = File(Orca.dataFile.parentFile, "images" + exchange.requestURI.path)
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { it.write(file.readBytes()) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    /** The URL under which the server serves the image file [name]. */
    fun url(name: String) = "http://${server.address.address.hostAddress}:${server.address.port}/$name"
}
