// Stand-in for the update server (update-host.example), which can't be had here: a small HTTPS
// server on this machine that serves, as site-content, the JSON and status its caller gives. The
// JVM reaches it through stubs/hosts (jdk.net.hosts.file) and trusts its certificate as the
// default for HTTPS connections once it has started.
package com.quaribex.wgg.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object UpdateServerStandIn {
    private const val HOST = "update-host.example"
    private const val PASSWORD = "stand-in"
    @Volatile private var status = 404
    @Volatile private var body = ""
    private var server: HttpsServer? = null

    /** From now on, site-content answers [json] with [status]. */
    fun serve(json: String, status: Int = 200) {
        body = json
        this.status = status
        start()
    }

    @Synchronized private fun start() {
        if (server != null) return
        val store = File.createTempFile(HOST, ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-dname", "CN=$HOST",
            "-ext", "san=dns:$HOST", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", PASSWORD).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12")
        store.inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD.toCharArray()) }
        val trustManagers = TrustManagerFactory.getInstance("PKIX").apply { init(keys) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE")
        tls.init(keyManagers.keyManagers, trustManagers.trustManagers, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(HOST), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/site-content") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }
}
