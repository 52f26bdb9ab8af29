/*
 * Turns a response body into a CreateOrUpdatePluginResponse, working as a response-to-message
 * function that merges the JSON text into a builder and builds it.
 */
package com.galbevio.zap

import com.google.protobuf.GeneratedMessageV3
import com.galbevio.nest.OrganizationMessages.CreateOrUpdatePluginResponse
import com.galbevio.nest.json.Formatter
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse

internal class CreateCustomPluginIdResponseParser(
  private val resultBuilder: GeneratedMessageV3
) : (SimpleHttpResponse) -> GeneratedMessageV3 {
  override fun invoke(response: SimpleHttpResponse): GeneratedMessageV3 {
    val json: String = response.bodyText
    // A new builder of resultBuilder's type keeps the parsed body out of resultBuilder itself.
    val builder = resultBuilder.newBuilderForType()
    // Unknown keys are skipped. An int64 field such as pluginId may arrive as the JSON string "7"
    // and still parse as 7.
    Formatter.parser().merge(json, builder)
    // Throws ClassCastException unless resultBuilder is a CreateOrUpdatePluginResponse.
    return builder.build() as CreateOrUpdatePluginResponse
  }
}
