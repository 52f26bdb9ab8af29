/*
 * Converts a user HTTP response into a UserResponse. The response passes validateResponse first,
 * then the body text is parsed with Formatter into a builder that newBuilderForType creates empty
 * from the prototype.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.http.HttpClientImpl
import com.galbevio.nest.UserMessages
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

class UserResponseParser(
    private val resultBuilder: GeneratedMessageV3
) : (SimpleHttpResponse) -> GeneratedMessageV3 {
    override fun invoke(response: SimpleHttpResponse): GeneratedMessageV3 {
        with(HttpClientImpl) { response.validateResponse() }
        val json = response.bodyText
        // Parse the JSON body into a fresh builder of the expected message type
        val builder = resultBuilder.newBuilderForType().apply {
            Formatter.parser().merge(json, this)
        }
        // A resultBuilder of any other message type makes this cast throw ClassCastException.
        return builder.build() as UserMessages.UserResponse
    }
}
