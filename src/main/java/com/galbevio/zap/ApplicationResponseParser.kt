/*
 * Turns an HTTP response into a ListApplicationsResponse. The status is checked first, then the
 * JSON body is merged into a new builder of resultBuilder's type. The class is a
 * response-to-message function, so it can be passed wherever one is expected.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.http.HttpClientImpl
import com.galbevio.nest.ApplicationService.ListApplicationsResponse
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

internal class ApplicationResponseParser(
  private val resultBuilder: GeneratedMessageV3
) : (SimpleHttpResponse) -> GeneratedMessageV3 {
  override fun invoke(response: SimpleHttpResponse): GeneratedMessageV3 {
    // Runs before the body is read, so a response rejected here is never parsed.
    HttpClientImpl.validateResponse(response)
    val json: String = response.bodyText
    val builder = resultBuilder.newBuilderForType()
    // Unknown JSON keys are skipped, and malformed JSON throws InvalidProtocolBufferException.
    Formatter.parser().merge(json, builder)
    // Throws ClassCastException unless resultBuilder is a ListApplicationsResponse.
    return builder.build() as ListApplicationsResponse
  }
}
