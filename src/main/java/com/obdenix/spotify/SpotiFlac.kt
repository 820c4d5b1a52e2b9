package com.obdenix.spotify

import by.calritra.spotishkafly.providers.AudioProviders
import by.calritra.spotishkafly.providers.ProviderHttp

/**
 * The lossless providers' services: whether each is up, asked once and kept until
 * [clearStatusCache].
 */
object SpotiFlac {

    /** [name] is the provider's id; a service that answers 429 is up but cooling down. */
    class ProviderStatus(val name: String, val isUp: Boolean, val isCooldown: Boolean)

    @Volatile
    private var statuses: List<ProviderStatus>? = null

    suspend fun getProviderStatuses(): List<ProviderStatus> = statuses
        ?: AudioProviders.all.filter { it.isLossless }.map { provider ->
            val code = ProviderHttp.statusCode(provider.baseUrl)
            ProviderStatus(provider.item.id, isUp = code != null && code < 500, isCooldown = code == 429)
        }.also { statuses = it }

    fun clearStatusCache() {
        statuses = null
    }
}
