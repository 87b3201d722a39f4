/*
 * Wraps one OkHttp WebSocket connection behind a blocking, poll-style API and a set of listener
 * callbacks. A caller clears the state, adds request headers, calls connect, and then reads the
 * status, headers and body. Those getters spin in waitResponse until the open or failure callback
 * has stored the handshake response in the shared PerWebSocketConnection. All mutable connection
 * state lives in that one object and is guarded by synchronizing on it, while abort and clear
 * cancel the kept Call from other threads. The OkHttpClient is built once, in init, and then
 * reused for every connect.
 */
package jp.co.galmemex.bizsd.net

import android.content.Context
import android.util.Log
import com.burgstaller.okhttp.digest.DigestAuthenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.ConnectionSpec
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.TlsVersion
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class BIZWebSocketClient(context: Context,
						 mAgentName: String,
						 proxyHost: String?, proxyPort: Int,
						 allowUntrustServerCertificate: Boolean
) {
	/**
	 * Shared between the caller's thread and OkHttp's callback threads, and locked by
	 * synchronized(mConn) around the getters, clear, abort, connect and the response conversion.
	 */
	private class PerWebSocketConnection {
		var call: Call? = null
		var webSocket: WebSocket? = null

		var isAborted: Boolean = false
		var lastError: String? = null

		/**
		 * -1 means that no handshake response is stored: the initial state, after clear, after a
		 * failure without a response, or after a conversion error.
		 */
		var statusCode: Int = -1
		var requestParams = ArrayList<Pair<String, String>>()
		var requestBody: ByteArray? = null
		var responseParams = ArrayList<Pair<String, String>>()
		var responseBody: ByteArray? = null

		/**
		 * Starts true, so waitResponse returns at once before the first connect; clear sets it
		 * back to false, and only the open or failure callback sets it true again.
		 */
		var isFinished: Boolean = true
	}

	private val mAgentName: String

	private val mKeyManager = BIZX509KeyManager()

	/**
	 * Volatile because checkServerTrusted reads it on OkHttp's connection threads during each TLS
	 * handshake.
	 */
	@Volatile
	internal var mAllowUntrustServerCertificate = false
	private var mListener: BIZWebSocketClientListener? = null
	private val mClient: OkHttpClient

	private val mConn = PerWebSocketConnection()

	interface BIZWebSocketClientListener {
		fun onStringMessage(message: String)
		fun onByteMessage(message: ByteArray)
		fun onConnected()
		fun onError()
		fun onClosed()
	}

	init {
		this.mAgentName = mAgentName
		mAllowUntrustServerCertificate = allowUntrustServerCertificate

		val builder = OkHttpClient.Builder()

		// Timeout
		builder.connectTimeout(7, TimeUnit.DAYS)
		builder.readTimeout(7, TimeUnit.DAYS)
		builder.writeTimeout(7, TimeUnit.DAYS)

		// Allow cleartext and TLSv1.2 / TLSv1.3
		val specs = ArrayList<ConnectionSpec>()
		specs.add(ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build())
		specs.add(ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3).build())
		builder.connectionSpecs(specs)

		// Set proxy
		if (proxyHost != null && proxyHost.isNotEmpty()) {
			// An empty host means no proxy; a host given with port 0 connects to the proxy on port
			// 8080.
			builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, if (proxyPort == 0) 8080 else proxyPort)))
		}

		builder.authenticator(object : Authenticator {
			// OkHttp calls this after a 401 challenge; returning null gives up and lets the 401
			// response reach onFailure.
			override fun authenticate(route: Route?, response: Response): Request? {
				val host = response.request.url.host

				val authenticateHeader = response.header("WWW-Authenticate") ?: return null
				// An Authorization header already on the request means the stored credentials were
				// sent and rejected, so returning null stops OkHttp from retrying them endlessly.
				if (response.request.header("Authorization") != null) {
					return null
				}

				val p = BIZHttpConnection.parseWwwAuthenticateHeaderField(authenticateHeader)
				val method = p.first
				// A challenge without a realm is looked up as (host, ""), so only an entry stored
				// with an empty realm matches it.
				val realm = p.second["realm"] ?: ""
				val authEntry = BIZHttpConnection.sAuthList[Pair(host, realm)] ?: return null
				val userName = authEntry.first
				val password = authEntry.second

				if (method.equals("Basic", true)) {
					val credential = Credentials.basic(userName, password)
					return response.request.newBuilder().header("Authorization", credential).build()
				} else if (method.equals("Digest", true)) {
					val credentials = com.burgstaller.okhttp.digest.Credentials(userName, password)
					// For Digest, the library authenticator builds the header from the challenge's
					// nonce and other parameters, using the same stored user name and password.
					return DigestAuthenticator(credentials).authenticate(route, response)
				} else {
					return null
				}
			}
		})

		// Set TLS client certificate
		try {
			val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
			trustManagerFactory.init(null as KeyStore?)
			val trustManagers = trustManagerFactory.trustManagers
			// Only a single X509TrustManager can be wrapped; IllegalStateException is not a
			// GeneralSecurityException, so it leaves the constructor instead of being caught
			// below.
			if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
				throw IllegalStateException("Unexpected default trust managers:" + trustManagers.contentToString())
			}
			val trustManager = trustManagers[0] as X509TrustManager
			val trustManagerEx = object : X509TrustManager {
				override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String?) {
					@Suppress("TrustAllX509TrustManager")
					trustManager.checkClientTrusted(chain, authType)
				}
				override fun checkServerTrusted(chain: Array<X509Certificate?>?, authType: String?) {
					try {
						// The platform check runs first, and the volatile flag is read only when
						// that check fails, so a flag change affects later handshakes.
						trustManager.checkServerTrusted(chain, authType)
					} catch (e: CertificateException) {
						if (!mAllowUntrustServerCertificate) {
							throw e
						} else {
							Log.d(TAG, "conn : ignore invalid server trust :$e")
						}
					}
				}
				override fun getAcceptedIssuers(): Array<X509Certificate> {
					return trustManager.acceptedIssuers
				}
			}

			val sslContext = SSLContext.getInstance("TLS")
			// mKeyManager supplies the client certificate chosen through selectCertificate during
			// each handshake.
			sslContext.init(arrayOf<KeyManager>(mKeyManager), arrayOf<TrustManager>(trustManagerEx), null)
			val sslSocketFactory = sslContext.socketFactory

			@Suppress("CustomX509TrustManager")
			builder.sslSocketFactory(sslSocketFactory, trustManagerEx)

			// The hostname check is relaxed only if the flag was true at construction; changing
			// the flag later does not alter the built client.
			if (mAllowUntrustServerCertificate) {
				builder.hostnameVerifier { hostname, session -> true }
			}
		} catch (e: GeneralSecurityException) {
			// Because sslSocketFactory was never set, the builder keeps OkHttp's default TLS setup
			// with no client certificate.
			Log.w(TAG, "conn : SSL/TLS initialize failed :$e")
		}

		mClient = builder.build()
	}

	fun setWebSocketListener(listener: BIZWebSocketClientListener?) {
		mListener = listener
	}

	/**
	 * Does nothing without a live call; otherwise it records a reason-specific lastError and sets
	 * isAborted, which makes waitResponse return false and connect refuse until clear runs.
	 */
	fun abort(isTimeout: Boolean) {
		synchronized(mConn) {
			val call = mConn.call

			if (call == null || call.isCanceled()) {
				return
			}

			Log.w(TAG, "conn : abort handle " + (if (isTimeout) "(timeout)" else "(abort)"))
			call.cancel()
			if (isTimeout) {
				mConn.lastError = "The connection has timed out."
			} else {
				mConn.lastError = "The connection has been aborted."
			}

			mConn.isAborted = true
		}
	}
	fun isAborted(): Boolean {
		synchronized(mConn) { return mConn.isAborted }
	}
	fun selectCertificate(digest: ByteArray) {
		// evictAll closes idle pooled connections, so the next connection does a fresh TLS
		// handshake with the newly selected certificate.
		mKeyManager.selectCertificate(digest)
		// Close all connections
		mClient.connectionPool.evictAll()
	}

	/**
	 * Resets everything for the next connect; with call null afterwards, waitResponse returns true
	 * at once and the getters return the empty defaults.
	 */
	fun clear() {
		synchronized(mConn) {
			val call = mConn.call
			if (call != null && !call.isCanceled()) {
				Log.w(TAG, "conn : clear handle")
				call.cancel()
			}

			mConn.call = null
			mConn.webSocket = null

			mConn.requestParams.clear()
			mConn.requestBody = null

			mConn.statusCode = -1
			mConn.responseParams.clear()
			mConn.responseBody = null
			mConn.lastError = null
			mConn.isAborted = false
			mConn.isFinished = false
		}
	}
	fun getLastError(): String? {
		synchronized(mConn) { return mConn.lastError }
	}

	/**
	 * Headers accumulate until clear; connect applies them with header(), so for a repeated name
	 * the last value added wins.
	 */
	fun setRequestParam(key: String, value: String) {
		synchronized(mConn) {
			mConn.requestParams.add(Pair(key, value))
		}
	}

	/**
	 * Polls about every millisecond with no limit of its own; only abort, or the callbacks setting
	 * isFinished, end the wait. Interrupts are swallowed and the loop continues.
	 */
	private fun waitResponse(): Boolean {
		while (true) {
			synchronized(mConn) {
				if (mConn.isAborted) {
					Log.d(TAG, "conn : waitResponse failed - aborted")
					return false
				}
				if (mConn.call == null) return true
				if (mConn.isFinished) return true
			}

			try {
				Thread.sleep(1)
			} catch (ignore: InterruptedException) {
			}
		}
	}
	fun getResponseStatusCode(): Int {
		if (waitResponse()) {
			synchronized(mConn) { return mConn.statusCode }
		} else {
			return -1
		}
	}
	/**
	 * With wait false it returns whatever is stored now, for example -1 before the handshake
	 * completes.
	 */
	fun getResponseStatusCode(wait: Boolean): Int {
		if (wait) {
			if (!waitResponse()) {
				return -1
			}
		}

		synchronized(mConn) { return mConn.statusCode }
	}
	/**
	 * Flattens the headers into alternating name and value entries, for example
	 * ("Upgrade","websocket") becomes ["Upgrade","websocket"]; an aborted wait yields an empty
	 * array.
	 */
	fun getResponseHeaders(): Array<String?> {
		val headerList: MutableList<String?> = ArrayList()

		if (waitResponse()) {
			synchronized(mConn) {
				for (item in mConn.responseParams) {
					val key = item.first
					var value = item.second

					// Skip null keys and convert null values to ""
					if (key == null) {
						continue
					}
					if (value == null) {
						value = ""
					}

					headerList.add(key)
					headerList.add(value)
				}
			}
		}

		return headerList.toTypedArray<String?>()
	}
	fun getResponseHeaders(wait: Boolean): Array<String?> {
		val headerList: MutableList<String?> = ArrayList()

		if (wait) {
			if (!waitResponse()) {
				return headerList.toTypedArray<String?>()
			}
		}

		synchronized(mConn) {
			for (item in mConn.responseParams) {
				val key = item.first
				var value = item.second

				// Skip null keys and convert null values to ""
				if (key == null) {
					continue
				}
				if (value == null) {
					value = ""
				}

				headerList.add(key)
				headerList.add(value)
			}
		}

		return headerList.toTypedArray<String?>()
	}
	/**
	 * Null when the wait was aborted, when no response was stored, or when the body length was
	 * unknown.
	 */
	fun getResponseBody(): ByteArray? {
		if (waitResponse()) {
			synchronized(mConn) { return mConn.responseBody }
		} else {
			return null
		}
	}

	/**
	 * A true result only means the WebSocket was started, not that it opened; success or failure
	 * arrives later through the listener and the getters.
	 */
	fun connect(strUrl: String, timeoutMsec: Int): Boolean {
		synchronized(mConn) {
			val requestBuilder = Request.Builder()
			.url(strUrl)
			.header("User-Agent", mAgentName)

			for ((first, second) in mConn.requestParams) {
				// The constructor's agent name is always sent, so a caller-supplied User-Agent in
				// any letter case is dropped.
				if ("User-Agent".equals(first, true)){
					continue
				}
				requestBuilder.header(first, second)
			}
			val request = requestBuilder.build()

			if (!mConn.isAborted) {
				// Create WebSocket event handler
				mConn.isFinished = false
				mConn.webSocket = mClient.newWebSocket(request, object : WebSocketListener() {
					override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
						super.onFailure(webSocket, t, response)
						// A failed handshake with a response, such as a 401, keeps its status and
						// headers; without one, the status becomes -1 and the error text is
						// recorded.
						convertResponseToConn(response, t)
						synchronized(mConn) { mConn.isFinished = true }
						mListener?.onError()
						if (mConn.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
							mClient.dispatcher.executorService.shutdown()
						}
					}

					override fun onMessage(webSocket: WebSocket, text: String) {
						super.onMessage(webSocket, text)
						mListener?.onStringMessage(text)
					}

					override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
						super.onMessage(webSocket, bytes)
						mListener?.onByteMessage(bytes.toByteArray())
					}

					override fun onOpen(webSocket: WebSocket, response: Response) {
						super.onOpen(webSocket, response)
						// Finished only once the response is kept, so that waitResponse never reads it before it is there
						val converted = convertResponseToConn(response,null)
						synchronized(mConn) { mConn.isFinished = true }
						if (!converted) {
							mListener?.onError()
						} else {
							mListener?.onConnected()
						}
						mClient.dispatcher.executorService.shutdown()
					}

					override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
						super.onClosing(webSocket, code, reason)
						// Echoes the peer's close code and reason to complete the closing
						// handshake, after which OkHttp delivers onClosed.
						webSocket.close(code, reason)
					}

					override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
						super.onClosed(webSocket, code, reason)
						mListener?.onClosed()
					}
				})
				// Keep the call (the dispatcher's newest) so that abort/clear can cancel it and waitResponse can wait for it
				mConn.call = mClient.dispatcher.queuedCalls().lastOrNull() ?: mClient.dispatcher.runningCalls().lastOrNull()
				return true
			} else {
				return false
			}
		}
	}
	fun disconnect(): Boolean {
		// With no socket there is nothing to close, so it reports true; 1000 is the normal-closure
		// code, and close returns false when the socket is already closing or closed.
		val webSocket = mConn.webSocket ?: return true
		return webSocket.close(1000, "")
	}
	fun disconnect(code: Int, reason: String): Boolean {
		val webSocket = mConn.webSocket ?: return true
		return webSocket.close(code, reason)
	}

	fun writeString(text: String): Boolean {
		// send returns false without a socket, and OkHttp also returns false once the socket is
		// closing or its outgoing queue is full.
		val webSocket = mConn.webSocket ?: return false
		return webSocket.send(text)
	}
	fun writeByteData(data: ByteArray): Boolean {
		val webSocket = mConn.webSocket ?: return false
		return webSocket.send(data.toByteString())
	}

	/**
	 * Returns true only when the status, headers and body were stored; any exception, including a
	 * missing body, resets them to the empty defaults and records the error text.
	 */
	private fun convertResponseToConn(response: Response?, t: Throwable?): Boolean {
		synchronized(mConn) {
			if (response == null) {
				mConn.statusCode = -1
				mConn.responseParams.clear()
				mConn.responseBody = null
				// After abort, its own timed-out/aborted text stays the last error
				if (t != null && !mConn.isAborted) {
					mConn.lastError = t.localizedMessage
				}
				return false
			}

			try {
				mConn.statusCode = response.code
				mConn.responseParams.clear()
				val headers = response.headers
				// Headers come from the network response when there is one, so they are the ones
				// received on the wire.
				val networkHeaders = response.networkResponse?.headers ?: headers
				val paramCount = networkHeaders.size
				for (i in 0..<paramCount) {
					mConn.responseParams.add(Pair(networkHeaders.name(i), networkHeaders.value(i)))
				}

				val body = response.body!!
				// A negative content length means the length is unknown, and in that case the body
				// is not read at all.
				if (body.contentLength() < 0) {
					mConn.responseBody = null
				} else {
					mConn.responseBody = response.body!!.bytes()
				}

				mConn.lastError = null
				return true
			} catch (e: Exception) {
				Log.e(TAG, "conn : failed(finalize) receiving body is failed.", e)
				mConn.statusCode = -1
				mConn.responseParams.clear()
				mConn.responseBody = null
				mConn.lastError = e.toString()

				return false
			}
		}
	}

	companion object {
		private const val TAG: String = "BBAI"
	}
}
