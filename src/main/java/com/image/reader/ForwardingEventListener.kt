package com.image.reader

import Od.A_2
import Od.B_2
import Od.D_2
import Od.e_2
import Od.j_2
import Od.r_2
import Od.s_2
import Od.u_2

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Base for listeners that wrap another r_2: every callback is passed straight to delegate with the
 * same arguments, so a subclass overrides only the events it cares about and must call super to
 * keep the delegate informed.
 */
internal abstract class ForwardingEventListener(
    private val delegate: r_2,
) : r_2() {

    /**
     * Each override forwards synchronously on the caller's thread; an exception thrown by delegate
     * propagates to whoever raised the event.
     */
    override fun a(call: e_2, cachedResponse: D_2) {
        delegate.a(call, cachedResponse)
    }

    override fun v(call: e_2, byteCount: Long) {
        delegate.v(call, byteCount)
    }

    override fun A(call: e_2, response: D_2) {
        delegate.A(call, response)
    }

    /**
     * handshake may be null and is forwarded as null rather than filtered.
     */
    override fun B(call: e_2, handshake: s_2?) {
        delegate.B(call, handshake)
    }

    override fun C(call: e_2) {
        delegate.C(call)
    }

    override fun b(call: e_2, response: D_2) {
        delegate.b(call, response)
    }

    override fun c(call: e_2) {
        delegate.c(call)
    }

    override fun d(call: e_2) {
        delegate.d(call)
    }

    override fun e(call: e_2, ioe: IOException) {
        delegate.e(call, ioe)
    }

    override fun f(call: e_2) {
        delegate.f(call)
    }

    override fun g(call: e_2) {
        delegate.g(call)
    }

    /**
     * protocol is nullable here and in i; the delegate receives it unchanged.
     */
    override fun h(call: e_2, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: A_2?) {
        delegate.h(call, inetSocketAddress, proxy, protocol)
    }

    /**
     * Failure variant of h: the same address, proxy and protocol plus the IOException that ended
     * the attempt.
     */
    override fun i(call: e_2, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: A_2?, ioe: IOException) {
        delegate.i(call, inetSocketAddress, proxy, protocol, ioe)
    }

    override fun j(call: e_2, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        delegate.j(call, inetSocketAddress, proxy)
    }

    override fun k(call: e_2, connection: j_2) {
        delegate.k(call, connection)
    }

    override fun l(call: e_2, connection: j_2) {
        delegate.l(call, connection)
    }

    override fun m(call: e_2, domainName: String, inetAddressList: List<InetAddress>) {
        delegate.m(call, domainName, inetAddressList)
    }

    override fun n(call: e_2, domainName: String) {
        delegate.n(call, domainName)
    }

    override fun o(call: e_2, url: u_2, proxies: List<Proxy>) {
        delegate.o(call, url, proxies)
    }

    override fun p(call: e_2, url: u_2) {
        delegate.p(call, url)
    }

    override fun q(call: e_2, byteCount: Long) {
        delegate.q(call, byteCount)
    }

    override fun r(call: e_2) {
        delegate.r(call)
    }

    override fun s(call: e_2, ioe: IOException) {
        delegate.s(call, ioe)
    }

    override fun t(call: e_2, request: B_2) {
        delegate.t(call, request)
    }

    override fun u(call: e_2) {
        delegate.u(call)
    }

    override fun w(call: e_2) {
        delegate.w(call)
    }

    override fun x(call: e_2, ioe: IOException) {
        delegate.x(call, ioe)
    }

    override fun y(call: e_2, response: D_2) {
        delegate.y(call, response)
    }

    override fun z(call: e_2) {
        delegate.z(call)
    }
}
