/*
 * Sends GET requests through an Apache async client and blocks for the answer, rejecting any
 * non-2xx response before its body is returned.
 */
package com.galbevio.http

import org.apache.hc.client5.http.HttpResponseException
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient
import org.apache.hc.client5.http.impl.async.HttpAsyncClients

/**
 * A small blocking wrapper around an async HttpClient 5 client, which it starts.
 */
class HttpClientImpl(val httpClient: CloseableHttpAsyncClient = HttpAsyncClients.createDefault()) {
    /**
     * The async client accepts no requests until it is started, so every instance starts it on
     * construction.
     */
    init {
        httpClient.start()
    }

    fun getStringBody(url: String): String =
        httpClient.execute(SimpleRequestBuilder.get(url).build(), null).get().validateResponse().bodyText

    companion object {
        /**
         * Returns the response when its status is 2xx, and throws otherwise.
         */
        @JvmName("validateReceiver")
        fun SimpleHttpResponse.validateResponse(): SimpleHttpResponse {
            // For example, 204 passes, while 301 or 404 throws with that code and its reason
            // phrase.
            if (code !in 200..299) {
                throw HttpResponseException(code, reasonPhrase)
            }
            return this
        }

        /**
         * Runs the same check as the extension. The extension's JvmName keeps the two from
         * clashing on the JVM, where both take one SimpleHttpResponse.
         */
        fun validateResponse(response: SimpleHttpResponse): SimpleHttpResponse = response.validateResponse()
    }
}
