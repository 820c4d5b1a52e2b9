/*
 * Refreshes provider statuses held in shared Compose state in two ways. The function stores the
 * statuses and summarises them, then on Main lowers the busy flag and opens the status dialog. The
 * callable class raises the busy flag, empties the status cache before fetching, and lowers the
 * flag afterwards.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState

import com.obdenix.spotify.SpotiFlac

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshProviderStatuses(
    providerStatuses: MutableState<List<SpotiFlac.ProviderStatus>>,
    losslessOnlineInspect: String,
    losslessStatusSummary: MutableState<String>,
    isRefreshingStatuses: MutableState<Boolean>,
    showProviderStatusDialog: MutableState<Boolean>
) {
    providerStatuses.value = SpotiFlac.getProviderStatuses()
    // Online means up and not cooling down; the count is taken before switching to Main.
    val onlineCount = providerStatuses.value.count { it.isUp && !it.isCooldown }
    // The summary and both flags change together on Main, so the dialog opens only once the
    // summary is set.
    withContext(Dispatchers.Main) {
        losslessStatusSummary.value = "$onlineCount/${providerStatuses.value.size} $losslessOnlineInspect"
        isRefreshingStatuses.value = false
        showProviderStatusDialog.value = true
    }
}

internal class ProviderStatusRefresh(
    private val isRefreshingStatuses: MutableState<Boolean>,
    private val providerStatuses: MutableState<List<SpotiFlac.ProviderStatus>>
) {
    suspend operator fun invoke() {
        isRefreshingStatuses.value = true
        SpotiFlac.clearStatusCache()
        providerStatuses.value = SpotiFlac.getProviderStatuses()
        isRefreshingStatuses.value = false
    }
}
