package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState

import com.obdenix.spotify.SpotiFlac

private class ProviderStatusRefresh(
    private val isRefreshingStatuses: MutableState<Boolean>,
    private val providerStatuses: MutableState<List<SpotiFlac.ProviderStatus>>
) {
    suspend operator fun invoke() {
        isRefreshingStatuses.value = true
        // Cleared first so the following query does not return statuses kept from an earlier
        // refresh.
        SpotiFlac.clearStatusCache()
        val statuses = SpotiFlac.getProviderStatuses()
        providerStatuses.value = statuses
        isRefreshingStatuses.value = false
    }
}
