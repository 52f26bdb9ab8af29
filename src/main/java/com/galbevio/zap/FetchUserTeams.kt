/*
 * Awaits PlatformApi's team request for the organization and user, returning just the teamsList
 * from the response.
 */
package com.galbevio.zap

import com.galbevio.nest.TeamMessages
import com.galbevio.zap.extension.talon.client.GalbeVioApiClient

suspend fun fetchUserTeams(organizationId: String, userId: String, apiClient: GalbeVioApiClient): List<TeamMessages.Team> {
    return PlatformApi.getUserTeamsAsync(organizationId, userId, apiClient).await().teamsList
}
