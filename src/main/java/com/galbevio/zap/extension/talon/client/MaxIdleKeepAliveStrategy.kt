/*
 * Caps the keep-alive time that the default strategy reads from a response.
 */
package com.galbevio.zap.extension.talon.client

import org.apache.http.HttpResponse
import org.apache.http.conn.ConnectionKeepAliveStrategy
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy
import org.apache.http.protocol.HttpContext

/**
 * Keeps an idle connection for the server's keep-alive time, but never longer than maxKeepAlive ms.
 */
class MaxIdleKeepAliveStrategy(private val maxKeepAlive: Long) : ConnectionKeepAliveStrategy {
    override fun getKeepAliveDuration(response: HttpResponse, context: HttpContext): Long {
        val serverKeepAlive = DefaultConnectionKeepAliveStrategy.INSTANCE.getKeepAliveDuration(response, context)
        // With maxKeepAlive 30000, a server timeout of 5 s gives 5000, 60 s gives 30000, and no
        // timeout (-1) also gives 30000.
        return if (serverKeepAlive in 1..maxKeepAlive) serverKeepAlive else maxKeepAlive
    }
}
