/*
 * Checks that a subclass of ForwardingEventListener passes every OkHttp event, with its arguments,
 * to its delegate. The same two calls are made once with a plain recording listener and once
 * through the forwarding one: the first is served by a MockWebServer, and the second goes to the
 * server after it is shut down. The two logs must then match entry for entry, which holds only
 * because Recorder logs each call in a form that reads the same for both clients.
 */
package com.image.reader

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ForwardingEventListenerTest {
    @Test
    fun delegateGetsTheEventsOfASucceededAndAFailedCall() {
        val server = MockWebServer()
        // Two responses are queued, one for each listener's successful call.
        server.enqueue(MockResponse().setBody("hello"))
        server.enqueue(MockResponse().setBody("hello"))
        val url = server.url("/")
        val direct = Recorder()
        val delegate = Recorder()
        // The anonymous subclass overrides nothing, so every event reaches delegate only through
        // ForwardingEventListener's own forwarding.
        val forwarding = object : ForwardingEventListener(delegate) {}
        for (listener in listOf(direct, forwarding)) {
            // Each pass builds its own client, so each listener hears only its own call; direct
            // records straight from OkHttp, and delegate records through the forwarding layer.
            val client = OkHttpClient.Builder().eventListener(listener).build()
            // The body is read to the end so that responseBodyEnd fires with its byte count, and
            // use closes the response.
            client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        }
        // Once the server is shut down, its port no longer accepts connections, so the next calls
        // fail while connecting.
        server.shutdown()
        for (listener in listOf(direct, forwarding)) {
            val client = OkHttpClient.Builder().eventListener(listener).build()
            // runCatching swallows the IOException from execute, because only the failed call's
            // events matter here.
            runCatching { client.newCall(Request.Builder().url(url).build()).execute() }
        }

        // Both logs come from the same sequence of calls, so a dropped, reordered or altered event
        // breaks this equality.
        assertEquals(direct.events, delegate.events)
        // "hello" is five bytes, so the successful call must log a responseBodyEnd whose last
        // argument is 5.
        assertTrue(delegate.events.any { it.startsWith("responseBodyEnd") && it.endsWith(", 5") })
        // connectFailed and a closing callFailed show that failure events are forwarded as well as
        // success events.
        assertTrue(delegate.events.any { it.startsWith("connectFailed") })
        assertTrue(delegate.events.last().startsWith("callFailed"))
    }

    /** Logs each event's name and arguments; a call is logged by its request, the same for both clients. */
    private class Recorder : EventListener() {
        val events = mutableListOf<String>()

        private fun log(vararg args: Any?) {
            // The Call objects differ between the two clients, whereas their requests print the
            // same method and URL. joinToString separates the arguments with ", ", which is what
            // the check for ", 5" relies on.
            events += args.joinToString { if (it is Call) it.request().toString() else it.toString() }
        }

        /**
         * Every callback is overridden, so any event the forwarding class fails to pass on leaves
         * a gap in delegate's log.
         */
        override fun cacheConditionalHit(call: Call, cachedResponse: Response) = log("cacheConditionalHit", call, cachedResponse)
        override fun cacheHit(call: Call, response: Response) = log("cacheHit", call, response)
        override fun cacheMiss(call: Call) = log("cacheMiss", call)
        override fun callEnd(call: Call) = log("callEnd", call)
        override fun callFailed(call: Call, ioe: IOException) = log("callFailed", call, ioe)
        override fun callStart(call: Call) = log("callStart", call)
        override fun canceled(call: Call) = log("canceled", call)
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
            log("connectEnd", call, inetSocketAddress, proxy, protocol)
        override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) =
            log("connectFailed", call, inetSocketAddress, proxy, protocol, ioe)
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
            log("connectStart", call, inetSocketAddress, proxy)
        override fun connectionAcquired(call: Call, connection: Connection) = log("connectionAcquired", call, connection)
        override fun connectionReleased(call: Call, connection: Connection) = log("connectionReleased", call, connection)
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = log("dnsEnd", call, domainName, inetAddressList)
        override fun dnsStart(call: Call, domainName: String) = log("dnsStart", call, domainName)
        override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) = log("proxySelectEnd", call, url, proxies)
        override fun proxySelectStart(call: Call, url: HttpUrl) = log("proxySelectStart", call, url)
        override fun requestBodyEnd(call: Call, byteCount: Long) = log("requestBodyEnd", call, byteCount)
        override fun requestBodyStart(call: Call) = log("requestBodyStart", call)
        override fun requestFailed(call: Call, ioe: IOException) = log("requestFailed", call, ioe)
        override fun requestHeadersEnd(call: Call, request: Request) = log("requestHeadersEnd", call, request)
        override fun requestHeadersStart(call: Call) = log("requestHeadersStart", call)
        override fun responseBodyEnd(call: Call, byteCount: Long) = log("responseBodyEnd", call, byteCount)
        override fun responseBodyStart(call: Call) = log("responseBodyStart", call)
        override fun responseFailed(call: Call, ioe: IOException) = log("responseFailed", call, ioe)
        override fun responseHeadersEnd(call: Call, response: Response) = log("responseHeadersEnd", call, response)
        override fun responseHeadersStart(call: Call) = log("responseHeadersStart", call)
        override fun satisfactionFailure(call: Call, response: Response) = log("satisfactionFailure", call, response)
        override fun secureConnectEnd(call: Call, handshake: Handshake?) = log("secureConnectEnd", call, handshake)
        override fun secureConnectStart(call: Call) = log("secureConnectStart", call)
    }
}
