package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the shop's products endpoint (…/table/products.php), which can't be had here: an
 * HTTPS server on localhost that answers GET /table/products.php with the products of a
 * tab-separated data file (a header row naming the columns, then one product a row; an empty cell
 * is null) as a JSON array in the keys Product reads. Its certificate is made at build time by
 * build/resources.sh; the test and start JVMs trust it (surefire's javax.net.ssl.trustStore).
 */
class ProductsServer(
    private val dataFile: File,
    port: Int = 0,
    keystore: File = File(System.getProperty("stub.keystore", "target/stub-keystore.p12"))
) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "https://localhost:${server.address.port}$PATH"

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext(PATH) { exchange ->
            val (status, body) = when {
                exchange.requestURI.path != PATH -> 404 to "Not found"
                exchange.requestMethod != "GET" -> 405 to "Method not allowed"
                else -> 200 to productsJson()
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json; charset=utf-8" else "text/plain")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun productsJson(): String {
        val lines = dataFile.readLines().filter { it.isNotBlank() }
        val columns = lines.first().split('\t')
        val products = lines.drop(1).map { line ->
            val cells = line.split('\t')
            columns.withIndex().associate { (i, column) -> column to cells.getOrNull(i)?.ifEmpty { null } }
        }
        return GsonBuilder().serializeNulls().create().toJson(products)
    }

    override fun close() = server.stop(0)

    companion object {
        const val PATH = "/table/products.php"
    }
}

/** Runs the stand-in until stopped: arguments are the port and the data file. */
fun main(args: Array<String>) {
    val server = ProductsServer(File(args[1]), args[0].toInt())
    println("Products stand-in at ${server.url}")
}
