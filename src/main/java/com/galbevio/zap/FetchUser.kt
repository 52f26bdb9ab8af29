/*
 * Awaits PlatformApi.getUserAsync with the given client and returns its user response unchanged.
 */
package com.galbevio.zap

import com.galbevio.nest.UserMessages
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun fetchUser(apiClient: GalbeVioApiClient): UserMessages.UserResponse {
    return PlatformApi.getUserAsync(apiClient).await()
}
