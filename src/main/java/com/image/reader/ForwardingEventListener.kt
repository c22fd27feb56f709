/*
 * Relays OkHttp call lifecycle events to a wrapped EventListener, so a subclass can observe a few
 * events while the wrapped listener still sees all of them. The delegate, fixed at construction,
 * is the only state. Each override makes exactly one call on it and passes its own arguments
 * untouched, so forwarding adds no filtering, reordering or buffering beyond the order in which
 * OkHttp fires events.
 */
package com.image.reader

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Base for listeners that wrap another EventListener: every callback is passed straight to delegate with the
 * same arguments, so a subclass overrides only the events it cares about and must call super to
 * keep the delegate informed.
 */
internal abstract class ForwardingEventListener(
    private val delegate: EventListener,
) : EventListener() {

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
        delegate.cacheConditionalHit(call, cachedResponse)
    }

    /**
     * byteCount goes through as reported; nothing here keeps a running total, so a subclass that
     * wants one must track it itself.
     */
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        delegate.responseBodyEnd(call, byteCount)
    }

    override fun satisfactionFailure(call: Call, response: Response) {
        delegate.satisfactionFailure(call, response)
    }

    /**
     * handshake may be null and reaches the delegate without any check.
     */
    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        delegate.secureConnectEnd(call, handshake)
    }

    override fun secureConnectStart(call: Call) {
        delegate.secureConnectStart(call)
    }

    override fun cacheHit(call: Call, response: Response) {
        delegate.cacheHit(call, response)
    }

    override fun cacheMiss(call: Call) {
        delegate.cacheMiss(call)
    }

    override fun callEnd(call: Call) {
        delegate.callEnd(call)
    }

    /**
     * ioe is handed on as the same object, neither rethrown nor wrapped.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        delegate.callFailed(call, ioe)
    }

    override fun callStart(call: Call) {
        delegate.callStart(call)
    }

    override fun canceled(call: Call) {
        delegate.canceled(call)
    }

    /**
     * protocol is nullable here and in connectFailed; the delegate receives it unchanged.
     */
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol)
    }

    /**
     * Failure variant of connectEnd: the same address, proxy and protocol plus the IOException that ended
     * the attempt.
     */
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
    }

    /**
     * Pairs with connectEnd or connectFailed, both of which also reach the delegate unchanged.
     */
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        delegate.connectStart(call, inetSocketAddress, proxy)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        delegate.connectionAcquired(call, connection)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        delegate.connectionReleased(call, connection)
    }

    /**
     * inetAddressList is passed as given, so an empty lookup result reaches the delegate unchanged
     * too.
     */
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        delegate.dnsEnd(call, domainName, inetAddressList)
    }

    override fun dnsStart(call: Call, domainName: String) {
        delegate.dnsStart(call, domainName)
    }

    /**
     * proxies is forwarded as the same list instance that OkHttp supplied.
     */
    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        delegate.proxySelectEnd(call, url, proxies)
    }

    override fun proxySelectStart(call: Call, url: HttpUrl) {
        delegate.proxySelectStart(call, url)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        delegate.requestBodyEnd(call, byteCount)
    }

    override fun requestBodyStart(call: Call) {
        delegate.requestBodyStart(call)
    }

    /**
     * requestFailed, like responseFailed and callFailed, only forwards; no failure is handled or
     * counted here.
     */
    override fun requestFailed(call: Call, ioe: IOException) {
        delegate.requestFailed(call, ioe)
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        delegate.requestHeadersEnd(call, request)
    }

    override fun requestHeadersStart(call: Call) {
        delegate.requestHeadersStart(call)
    }

    override fun responseBodyStart(call: Call) {
        delegate.responseBodyStart(call)
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        delegate.responseFailed(call, ioe)
    }

    /**
     * The delegate receives the same Response instance that was passed in.
     */
    override fun responseHeadersEnd(call: Call, response: Response) {
        delegate.responseHeadersEnd(call, response)
    }

    /**
     * OkHttp fires this before responseHeadersEnd for the same response; nothing in this class
     * enforces that order.
     */
    override fun responseHeadersStart(call: Call) {
        delegate.responseHeadersStart(call)
    }
}
