/*
 * Works as a response-to-message function. It reads the body as text and merges it as JSON into a
 * fresh builder of resultBuilder's type. resultBuilder serves only as a type prototype and is
 * never changed.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.ApplicationService.Application
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

/**
 * Turns the environment-creation response body into an Application.
 */
internal class CreateApplicationEnvironmentResponseParser(
  private val resultBuilder: GeneratedMessageV3
) : (SimpleHttpResponse) -> GeneratedMessageV3 {
  override fun invoke(response: SimpleHttpResponse): GeneratedMessageV3 {
    val json: String = response.bodyText
    val builder = resultBuilder.newBuilderForType()
    Formatter.parser().merge(json, builder)
    // The result is an Application, so resultBuilder must be one as well, or this throws
    // ClassCastException.
    return builder.build() as Application
  }
}
