/*
 * Turns a scan-results response into a ListApplicationAlertsResponse. After the status check it
 * merges the JSON body into a new builder of resultBuilder's type, leaving resultBuilder
 * unchanged, and returns the built message.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.http.HttpClientImpl
import com.galbevio.nest.ApplicationService.ListApplicationAlertsResponse
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

internal class LastScanIdResponseParser(
  private val resultBuilder: GeneratedMessageV3
) : (SimpleHttpResponse) -> GeneratedMessageV3 {
  override fun invoke(response: SimpleHttpResponse): GeneratedMessageV3 {
    // Checked before the body is read, so a response that validateResponse rejects never reaches
    // the parser.
    HttpClientImpl.validateResponse(response)
    val json: String = response.bodyText
    val builder = resultBuilder.newBuilderForType()
    // Unknown keys are skipped, and malformed JSON throws InvalidProtocolBufferException.
    Formatter.parser().merge(json, builder)
    // Throws ClassCastException unless resultBuilder is a ListApplicationAlertsResponse.
    return builder.build() as ListApplicationAlertsResponse
  }
}
