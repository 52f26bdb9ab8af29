/*
 * Uploads bytes, or a whole file, with an HTTP PUT as background jobs of the shared scope. It
 * returns Deferreds whose failures surface on await.
 */
package com.galbevio.zap.extension.talon.client

import com.galbevio.coroutines.AsyncJobScope
import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.content.ByteArrayContent
import java.io.File
import kotlinx.coroutines.Deferred

/**
 * Sends asset bytes to a presigned upload URL with a PUT.
 */
class GalbeVioAWSClient(
    val asyncScope: AsyncJobScope,
    val httpClient: HttpClient = GalbeVioApiClient.defaultHttpClient()
) {
    fun uploadAssetToS3Async(url: String, bytes: ByteArray): Deferred<HttpResponse> =
        asyncScope.asyncSupervisedAsync {
            httpClient.put<HttpResponse>(url) { body = ByteArrayContent(bytes) }
        }

    /**
     * The file is read fully into memory. The result pairs the status code with the body text, for
     * example 200 with an empty string.
     */
    fun uploadFileAssetToS3Async(url: String, file: File): Deferred<Pair<Int, String>> =
        asyncScope.asyncSupervisedAsync {
            // The inner upload is a separate child job, and awaiting it rethrows its failure here.
            val response = uploadAssetToS3Async(url, file.readBytes()).await()
            response.status.value to response.readText()
        }
}
