/*
 * A plain stand-in for the AI server, which can't be had here: POST /<op> (a form, images as base64
 * PNG) answers a job id, GET /result/<id> that job's PNG, once; an empty header is refused (401).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.abs

class AiServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val results = ConcurrentHashMap<String, ByteArray>()

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val headers = listOf("Authorization", "X-App-Check", "X-App-Mode").map { exchange.requestHeaders.getFirst(it).orEmpty() }
        if (headers.any { it.removePrefix("Bearer").isBlank() }) return reply(exchange, null, 401)
        val path = exchange.requestURI.path.trim('/')
        if (exchange.requestMethod == "GET") return reply(exchange, results.remove(path.removePrefix("result/")))
        val form = String(exchange.requestBody.readBytes()).split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val result = compute(path, form) ?: return reply(exchange, null)
        val id = UUID.randomUUID().toString()
        results[id] = ByteArrayOutputStream().also { ImageIO.write(result, "png", it) }.toByteArray()
        reply(exchange, id.toByteArray())
    }

    /** Answers [body], or [code] with none (404 when there is no body). */
    private fun reply(exchange: HttpExchange, body: ByteArray?, code: Int = if (body == null) 404 else 200) {
        if (body == null) return exchange.sendResponseHeaders(code, -1)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun compute(op: String, form: Map<String, String>): BufferedImage? {
        val (image, mask) = listOf("image", "mask").map { form[it]?.let { png -> ImageIO.read(Base64.getDecoder().decode(png).inputStream()) } }
        val (width, height) = image!!.width to image.height
        val all = (0 until width).flatMap { x -> (0 until height).map { y -> x to y } }
        val pixel = { x: Int, y: Int -> image.getRGB(x, y) }
        val masked = { x: Int, y: Int -> mask!!.getRGB(x, y) ushr 24 > 127 }
        val colour = { name: String -> form[name]!!.hashCode() or OPAQUE }
        return when (op) {
            "erase" -> mean(all.filter { (x, y) -> !masked(x, y) }.map { (x, y) -> pixel(x, y) }).let { mean ->
                fill(width, height) { x, y -> if (masked(x, y)) mean else pixel(x, y) }
            }
            "generate_fill", "change_sky" -> fill(width, height) { x, y -> if (masked(x, y)) colour("prompt") else pixel(x, y) }
            "background_ai" -> fill(width, height) { _, _ -> colour("prompt") }
            "generate" -> fill(width, height) { x, y -> mean(listOf(pixel(x, y), colour("themeId"))) and 0xFFFFFF or (pixel(x, y) and OPAQUE) }
            "expand" -> {
                val (canvasWidth, canvasHeight, left, top) = listOf("width", "height", "left", "top").map { form[it]!!.toInt() }
                fill(canvasWidth, canvasHeight) { x, y -> pixel((x + left).coerceIn(0, width - 1), (y + top).coerceIn(0, height - 1)) }
            }
            "remove_background", "segmentation", "separate_object" -> {
                val border = mean(all.filter { (x, y) -> x == 0 || y == 0 || x == width - 1 || y == height - 1 }.map { (x, y) -> pixel(x, y) })
                fill(width, height) { x, y -> if ((0..2).sumOf { abs(channel(pixel(x, y), it) - channel(border, it)) } > 60) -1 else 0 }
            }
            else -> null
        }
    }

    private fun channel(colour: Int, c: Int) = colour shr 8 * c and 255

    /** The opaque mean colour. */
    private fun mean(colours: List<Int>) = (0..2).sumOf { c -> colours.map { channel(it, c) }.average().toInt() shl 8 * c } or OPAQUE

    private fun fill(width: Int, height: Int, pixel: (Int, Int) -> Int) = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
        for (x in 0 until width) for (y in 0 until height) setRGB(x, y, pixel(x, y))
    }

    private companion object {
        const val OPAQUE = 0xFF shl 24
    }
}
