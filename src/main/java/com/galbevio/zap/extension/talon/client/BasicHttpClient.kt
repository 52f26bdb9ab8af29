/*
 * Wraps a Ktor client in blocking calls. Each request runs inside runBlockingSupervised on the
 * calling thread, and the caller's block reads the response there, so whatever the block returns
 * becomes the call's result.
 */
package com.galbevio.zap.extension.talon.client

import com.galbevio.coroutines.AsyncJobScope
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse

/**
 * Blocking GET and POST; the last block runs on the response.
 */
class BasicHttpClient(val asyncScope: AsyncJobScope, val httpClient: HttpClient) {
    fun <T> get(url: String, block: suspend HttpResponse.() -> T): T =
        asyncScope.runBlockingSupervised { httpClient.get<HttpResponse>(url).block() }

    fun <T> post(url: String, builder: (HttpRequestBuilder) -> Unit, block: suspend HttpResponse.() -> T): T =
        asyncScope.runBlockingSupervised {
            httpClient.post<HttpResponse> {
                // builder runs after the URL is set, so it can add headers and a body or replace
                // the URL.
                url(url)
                builder(this)
            }.block()
        }
}
