/*
 * Runs the WebSocket client against a local MockWebServer. It covers proxying, custom headers and
 * User-Agent, text and binary echo, close, 401 retries with stored Basic and Digest credentials,
 * refused and aborted connects, and client-certificate selection over TLS. The client reports to
 * the engine by calling five functors through the listener bridge, and awaitCalls waits on the
 * shadow's record of calls per pointer. upgrade builds a server reply that accepts the upgrade,
 * echoes text with a prefix, echoes bytes unchanged and returns any close.
 */
package jp.co.galmemex.bizsd.net

import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.net.BIZWebSocketClient_BIZWebSocketClientListener
import engine.ShadowNativeFunctor
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import keystore.AndroidKeyStoreStandIn
import okhttp3.Credentials
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BIZWebSocketClientTest {
    /**
     * Binding the server to loopback keeps its host name and every connection in the tests local.
     */
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val server = MockWebServer()

    // Functor pointers of the listener bridge the engine hands in, new ones per test so that late
    // events of an earlier test's connection are not counted
    private val base = ++tests * 10
    /**
     * With ten pointers per test, the first test uses 11 to 15 (text 11 up to error 15), the
     * second 21 to 25, and so on.
     */
    private val text = base + 1; private val bytes = base + 2; private val closed = base + 3
    private val connected = base + 4; private val error = base + 5

    private fun client(proxyHost: String? = null, proxyPort: Int = 0, untrusted: Boolean = false) =
        BIZWebSocketClient(RuntimeEnvironment.getApplication(), "BIZ-test", proxyHost, proxyPort, untrusted).apply {
            setWebSocketListener(BIZWebSocketClient_BIZWebSocketClientListener(
                NativeFunctor(text), NativeFunctor(bytes), NativeFunctor(closed), NativeFunctor(connected), NativeFunctor(error)))
        }

    /**
     * Waits until at least count calls are recorded or ten seconds pass, then asserts the total
     * equals count, so extra calls fail the test as well.
     */
    private fun awaitCalls(pointer: Long, count: Int): List<Any?> {
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowNativeFunctor.paramsOf(pointer).size < count && System.currentTimeMillis() < deadline) Thread.sleep(5)
        return ShadowNativeFunctor.paramsOf(pointer).also { assertEquals(count, it.size) }
    }

    private fun upgrade() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { webSocket.send("echo:$text") }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { webSocket.send(bytes) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
    })

    /**
     * The counter is shared by all instances. JUnit builds a new instance per test, so each test's
     * base moves up by 10.
     */
    companion object { private var tests = 0L }

    @After
    fun tearDown() {
        server.shutdown()
        AndroidKeyStoreStandIn.uninstall()
    }

    @Test
    fun textAndBinaryRoundTripThroughTheProxyThenClose() {
        server.enqueue(upgrade())
        server.start(loopback, 0)
        // With the proxy set to the mock server, a request for the host bizsd.test still reaches
        // it, and the request line names that target.
        val client = client(proxyHost = "127.0.0.1", proxyPort = server.port)
        client.setRequestParam("X-Biz-Token", "t1")

        assertTrue(client.connect("ws://bizsd.test/echo", 5000))
        assertEquals(101, client.getResponseStatusCode())
        awaitCalls(connected, 1)
        assertTrue(client.getResponseHeaders().toList().contains("Upgrade"))
        val request = server.takeRequest()
        assertTrue(request.requestLine, request.requestLine.contains("bizsd.test/echo"))
        assertEquals("t1", request.getHeader("X-Biz-Token"))
        assertEquals("BIZ-test", request.getHeader("User-Agent"))

        assertTrue(client.writeString("hello"))
        assertTrue(client.writeByteData(byteArrayOf(1, 2, 3)))
        // The server answers hello with echo:hello, which arrives as the text functor's single
        // call.
        assertEquals(listOf("echo:hello"), awaitCalls(text, 1))
        assertArrayEquals(byteArrayOf(1, 2, 3), awaitCalls(bytes, 1)[0] as ByteArray)

        // The echo server's onClosing returns the close, and that leads to the closed functor's
        // call.
        assertTrue(client.disconnect(1000, "bye"))
        awaitCalls(closed, 1)
    }

    @Test
    fun a401IsAnsweredWithStoredBasicThenDigestCredentials() {
        server.start(loopback, 0)
        // Credentials are stored per host and realm, and the realm in each 401 challenge picks
        // which pair the retry sends.
        BIZHttpConnection.updateCredentials(server.hostName, "basic-realm", "alice", "secret")
        BIZHttpConnection.updateCredentials(server.hostName, "digest-realm", "bob", "pw")
        // Replies are queued in order: a Basic 401, its upgrade, a Digest 401, its upgrade. Each
        // 401 is followed by the client's retry, which takes the next reply.
        server.enqueue(MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"basic-realm\""))
        server.enqueue(upgrade())
        server.enqueue(MockResponse().setResponseCode(401)
            .addHeader("WWW-Authenticate", "Digest realm=\"digest-realm\", qop=\"auth\", nonce=\"abc123\""))
        server.enqueue(upgrade())
        val client = client()

        client.connect("ws://${server.hostName}:${server.port}/basic", 5000)
        awaitCalls(connected, 1)
        server.takeRequest()
        assertEquals(Credentials.basic("alice", "secret"), server.takeRequest().getHeader("Authorization"))
        client.disconnect()
        awaitCalls(closed, 1)

        // A client serves one connection (and its 401 retry): connecting again takes a new one
        client().connect("ws://${server.hostName}:${server.port}/digest", 5000)
        awaitCalls(connected, 2)
        server.takeRequest()
        val digest = server.takeRequest().getHeader("Authorization")!!
        assertTrue(digest, digest.startsWith("Digest ") && digest.contains("username=\"bob\"") && digest.contains("realm=\"digest-realm\""))
    }

    @Test
    fun aFailedConnectSetsTheLastErrorAndAbortCancelsAWaitingHandshake() {
        // Binding a socket and then closing it yields a port where nothing listens, so the connect
        // is refused.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        val refused = client()
        refused.connect("ws://127.0.0.1:$closedPort/", 5000)
        awaitCalls(error, 1)
        assertEquals(-1, refused.getResponseStatusCode())
        assertNotNull(refused.getLastError())

        // NO_RESPONSE reads the request but never answers, which leaves the handshake waiting
        // until abort.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.start(loopback, 0)
        val client = client()
        client.connect("ws://${server.hostName}:${server.port}/", 5000)
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        // Aborting the waiting handshake reports through the error functor, the second call on
        // this test's pointer, and stores the timed-out text as the last error.
        client.abort(true)
        assertTrue(client.isAborted())
        assertEquals(-1, client.getResponseStatusCode())
        awaitCalls(error, 2)
        assertEquals("The connection has timed out.", client.getLastError())
    }

    @Test
    fun wssWithAnUntrustedServerSendsTheClientCertificateWhoseSha256WasSelected() {
        val certA = HeldCertificate.Builder().commonName("client-a").build()
        val certB = HeldCertificate.Builder().commonName("client-b").build()
        AndroidKeyStoreStandIn.install()
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            setCertificateEntry("trusted-ca", certA.certificate)
            setKeyEntry("a", certA.keyPair.private, null, arrayOf(certA.certificate))
            setKeyEntry("b", certB.keyPair.private, null, arrayOf(certB.certificate))
        }
        val serverTls = HandshakeCertificates.Builder()
            .heldCertificate(HeldCertificate.Builder().commonName("self-signed").build())
            .build()
        // A server that names no certificate authorities, so the TLS stack hands the key manager null issuers
        val anyClient = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // The false argument leaves proxy tunnelling off. requestClientAuth then asks for a client
        // certificate without requiring one.
        server.useHttps(SSLContext.getInstance("TLS").apply { init(arrayOf(serverTls.keyManager), arrayOf(anyClient), null) }.socketFactory, false)
        server.requestClientAuth()
        server.enqueue(upgrade())
        server.start(loopback, 0)
        val client = client(untrusted = true)
        // The selection is the SHA-256 of b's DER encoding, so the handshake the server records
        // shows b presented rather than a.
        client.selectCertificate(MessageDigest.getInstance("SHA-256").digest(certB.certificate.encoded))

        client.connect("wss://${server.hostName}:${server.port}/", 5000)
        awaitCalls(connected, 1)
        assertEquals(certB.certificate, server.takeRequest().handshake!!.peerCertificates[0])
    }
}
