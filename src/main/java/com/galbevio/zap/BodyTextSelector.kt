/*
 * Function value mapping an async HTTP response to its body text.
 */
package com.galbevio.zap

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

internal object BodyTextSelector : (SimpleHttpResponse) -> String {
    override fun invoke(response: SimpleHttpResponse): String = response.bodyText
}
