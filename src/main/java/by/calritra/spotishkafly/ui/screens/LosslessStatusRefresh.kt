/*
 * Fetches the provider statuses into shared state, then writes a summary counting the online
 * providers out of all of them.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.MutableState

import com.obdenix.spotify.SpotiFlac

internal suspend fun refreshLosslessStatus(
    losslessOnlineInspect: String,
    providerStatuses: MutableState<List<SpotiFlac.ProviderStatus>>,
    losslessStatusSummary: MutableState<String>
) {
    providerStatuses.value = SpotiFlac.getProviderStatuses()
    // The summary reads back the list just stored, so 3 of 5 online gives "3/5 " followed by the
    // label.
    val statuses = providerStatuses.value
    // Providers that are up and not cooling down count as online
    losslessStatusSummary.value = "${statuses.count { it.isUp && !it.isCooldown }}/${statuses.size} $losslessOnlineInspect"
}
