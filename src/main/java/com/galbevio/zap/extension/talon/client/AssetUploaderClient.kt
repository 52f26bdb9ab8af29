/*
 * Builds asset uploads in two steps: fetch an upload URL from the API, then hand the bytes or file
 * to the AWS client for that URL. uploadAssetRequestAsync issues the GET built by
 * scanAssetUploadUri and parses the JSON reply into a ScanAssetUploadResponse. The two upload
 * methods run that request through asyncScope, rethrow any error, and only then start the
 * asynchronous upload.
 */
package com.galbevio.zap.extension.talon.client

import com.google.protobuf.Message
import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.nest.ScanResultMessages
import com.galbevio.nest.json.Formatter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.apache.log4j.Logger
import java.io.File

/**
 * Uploads go in two steps: ask the GalbeVio API for a presigned URL, then send the bytes or file
 * to that URL through the AWS client.
 */
class AssetUploaderClient(val apiClient: GalbeVioApiClient, val awsClient: GalbeVioAWSClient, val asyncScope: AsyncJobScope) {
    companion object {

        /**
         * The asset type is sent as its enum number. messageId is appended only when non-null and
         * non-empty, so passing "" yields the same path as passing null.
         */
        fun scanAssetUploadUri(applicationId: String, envName: String, scanId: String, assetType: ScanResultMessages.ScanAssetUploadRequest.AssetType, messageId: String? = null): String {
            val ret = "/scan/$applicationId/asset-upload?envName=$envName&scanId=$scanId&assetType=${assetType.number}"
            return if (messageId != null && messageId.isNotEmpty()) "$ret&messageId=$messageId" else ret
        }

        @JvmStatic
        private val logger = Logger.getLogger(AssetUploaderClient::class.java)
    }

    @ExperimentalCoroutinesApi
    fun uploadAssetRequestAsync(applicationId: String, envName: String, scanId: String, assetType: ScanResultMessages.ScanAssetUploadRequest.AssetType, messageId: String? = null): Deferred<ScanResultMessages.ScanAssetUploadResponse> {
        val uri = scanAssetUploadUri(applicationId, envName, scanId, assetType, messageId)
        return apiClient.getAsync(uri, true) {
            // The status check runs before the body is read, so the JSON parse below only sees
            // responses that handleResponseStatus lets through.
            apiClient.handleResponseStatus(it)
            val json = it.readText()
            // The builder comes from the response type's default instance, so the merged JSON
            // fills a ScanAssetUploadResponse and the cast on the built message matches that type.
            val builder: Message.Builder = ScanResultMessages.ScanAssetUploadResponse.getDefaultInstance().newBuilderForType()
            Formatter.parser().merge(json, builder)
            builder.build() as ScanResultMessages.ScanAssetUploadResponse
        }
    }

    @ExperimentalCoroutinesApi
    fun uploadAssetAsync(applicationId: String, envName: String, scanId: String, assetType: ScanResultMessages.ScanAssetUploadRequest.AssetType, uploadBytes: ByteArray, messageId: String? = null): Deferred<HttpResponse> {
        // A non-null error in the result is thrown from this call, so no upload starts and no
        // Deferred is returned.
        val responseResult = asyncScope.blockAndTackle(uploadAssetRequestAsync(applicationId, envName, scanId, assetType, messageId))
        responseResult.error?.let { throw it }
        val scanAssetUploadResponse = responseResult.value as ScanResultMessages.ScanAssetUploadResponse
        // The URL from the API response is the upload target handed to the AWS client.
        val presignedUrl = scanAssetUploadResponse.url
        return awsClient.uploadAssetToS3Async(presignedUrl, uploadBytes)
    }

    @ExperimentalCoroutinesApi
    fun uploadFileAssetAsync(applicationId: String, envName: String, scanId: String, assetType: ScanResultMessages.ScanAssetUploadRequest.AssetType, file: File, messageId: String? = null): Deferred<Pair<Int, String>> {
        // Same request-and-check sequence as the byte upload, but the file goes to
        // uploadFileAssetToS3Async, whose Deferred yields a Pair<Int, String>.
        val responseResult = asyncScope.blockAndTackle(uploadAssetRequestAsync(applicationId, envName, scanId, assetType, messageId))
        responseResult.error?.let { throw it }
        val scanAssetUploadResponse = responseResult.value as ScanResultMessages.ScanAssetUploadResponse
        val presignedUrl = scanAssetUploadResponse.url
        return awsClient.uploadFileAssetToS3Async(presignedUrl, file)
    }
}
