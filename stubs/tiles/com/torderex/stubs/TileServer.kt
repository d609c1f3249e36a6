/*
 * Stand-in for a street-map tile server (a renderer is not rebuilt): a small HTTP server on
 * 127.0.0.1 that answers every tile address with one plain PNG tile.
 */
package com.torderex.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

object TileServer {
    /** Starts the server on a free port and answers its base URL. */
    fun start(): String {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0xDD, 0xE8, 0xD0)
            fillRect(0, 0, 256, 256)
            dispose()
        }
        val tile = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, tile.size.toLong())
            exchange.responseBody.use { it.write(tile) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }
}
