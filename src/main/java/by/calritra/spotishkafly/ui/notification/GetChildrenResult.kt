/*
 * Copies the child list for a parent id into an ImmutableList and wraps it in a LibraryResult,
 * passing the params through unchanged.
 */
package by.calritra.spotishkafly.ui.notification

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList

internal suspend fun PlaybackService.getChildrenResult(
    parentId: String,
    params: MediaLibraryService.LibraryParams?,
): LibraryResult<ImmutableList<MediaItem>> {
    return LibraryResult.ofItemList(ImmutableList.copyOf(childrenOf(parentId)), params)
}
