/*
 * Works as a function from SimpleHttpResponse to message. It merges the body text as JSON,
 * skipping keys the message lacks, and returns the built message.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

internal class CreateApplicationResponseParser(
  private val resultBuilder: GeneratedMessageV3
) : (SimpleHttpResponse) -> GeneratedMessageV3 {
  override fun invoke(response: SimpleHttpResponse): GeneratedMessageV3 {
    val json: String = response.bodyText
    // A new builder of resultBuilder's message type, so the parsed JSON never changes
    // resultBuilder itself.
    val builder = resultBuilder.newBuilderForType()
    // Malformed JSON throws InvalidProtocolBufferException here.
    Formatter.parser().merge(json, builder)
    // Throws ClassCastException unless resultBuilder is an Application.
    return builder.build() as Application
  }
}
