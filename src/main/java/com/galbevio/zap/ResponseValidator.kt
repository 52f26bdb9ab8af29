/*
 * Function value that passes an async HTTP response through the shared validator and returns its
 * result.
 */
package com.galbevio.zap

import com.galbevio.http.HttpClientImpl
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

internal object ResponseValidator : (SimpleHttpResponse) -> SimpleHttpResponse {
    override fun invoke(response: SimpleHttpResponse): SimpleHttpResponse =
        HttpClientImpl.validateResponse(response)
}
