/*
 * Validates an HTTP response, then parses its JSON body into a fresh message of the prototype's
 * type, returned as a plugins response.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.http.HttpClientImpl
import com.galbevio.nest.OrganizationMessages
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

internal class PluginsResponseParser(
    private val resultBuilder: GeneratedMessageV3,
) : (SimpleHttpResponse) -> GeneratedMessageV3 {

    override fun invoke(response: SimpleHttpResponse): GeneratedMessageV3 {
        HttpClientImpl.validateResponse(response)
        val json = response.bodyText
        val builder = resultBuilder.newBuilderForType()
        // merge json into the builder
        Formatter.parser().merge(json, builder)
        // The prototype must be a plugins response, or this cast throws.
        return (builder.build() as OrganizationMessages.PluginsResponse)
    }
}
