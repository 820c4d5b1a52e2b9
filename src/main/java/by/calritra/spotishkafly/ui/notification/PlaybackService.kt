/*
 * Hosts a Media3 library session around SongPlayer's ExoPlayer, so the notification, outside
 * controllers and browsing apps drive the app's own playback. onCreate builds the session,
 * installs the notification provider and follows repeatMode, while wrap moves the session onto
 * each new player SongPlayer creates. Browsing goes through LibraryCallback, whose futures run on
 * the service's main-thread scope. registerTracks records every item it hands out in tracks, so
 * onSetMediaItems can turn a chosen id back into a song list and an index for currentSongState.
 */
package by.calritra.spotishkafly.ui.notification

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.LibraryEntry
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.di.RepeatMode
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.repository.AppRepository
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import noxid.fox.sckit.VMPPBridge

/**
 * The media session of SongPlayer's player: the notification, the controls of other apps, and the
 * library that car and watch apps browse and search.
 */
@OptIn(UnstableApi::class)
@AndroidEntryPoint(MediaLibraryService::class)
class PlaybackService : Hilt_PlaybackService() {

    /**
     * Hilt injects this during super.onCreate(); reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var repository: AppRepository

    /**
     * Supplies repeatMode for the notification layout, and receives skips and tracks chosen from
     * browsers.
     */
    @Inject
    lateinit var currentSongState: CurrentSongState

    /**
     * This is null before onCreate and after onDestroy, and its player is replaced when a
     * crossfade swaps players.
     */
    var mediaSession: MediaLibrarySession? = null

    /** Songs found by the browser's searches, by query. */
    val searchCache = mutableMapOf<String, List<SongsModel>>()

    /** Each track item handed to a browser, by media id: its folder's songs and its place in them. */
    private val tracks = mutableMapOf<String, Pair<List<SongsModel>, Int>>()

    /**
     * Because this scope runs on the main thread, futures and the repeat collector run there too.
     * SupervisorJob keeps one failing child from cancelling the others, and onDestroy cancels them
     * all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // This must run first so that SongPlayer.player is non-null for the !! on the next line.
        SongPlayer.ensurePlayer(this)
        val builder = MediaLibrarySession.Builder(this, wrap(SongPlayer.player!!), LibraryCallback())
        // A tap on the notification opens the app.
        packageManager.getLaunchIntentForPackage(packageName)?.let { builder.setSessionActivity(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)) }
        mediaSession = builder.build()
        // PlaybackNotificationProvider builds the notification in place of Media3's default
        // provider.
        setMediaNotificationProvider(PlaybackNotificationProvider(this))
        // Added here, not at a controller's first connection, so the notification follows playback from the start.
        addSession(mediaSession!!)
        // Each repeat mode change goes to PlaybackServiceRepeatCollector; collecting lasts until
        // onDestroy cancels scope.
        scope.launch { currentSongState.repeatMode.collect(PlaybackServiceRepeatCollector(this@PlaybackService)) }
    }

    /** The session's player; a crossfade releases it for the next player, which the session then takes. */
    private fun wrap(player: ExoPlayer): PlaybackServiceWrappedPlayer {
        // The listener stays on the old player. The recursive wrap call gives each new player its
        // own listener, so later crossfades are followed as well.
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
                // Does nothing when SongPlayer.player is null or is still the player that was
                // released.
                SongPlayer.player?.takeIf { it !== player }?.let { mediaSession?.player = wrap(it) }
            }
        })
        return PlaybackServiceWrappedPlayer(player, this)
    }

    /**
     * Every controller gets the same session; after onDestroy this returns null, and Media3 then
     * rejects the connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    override fun onDestroy() {
        // The scope is cancelled first, which stops the repeat collector and any pending browse
        // work before the session is released.
        scope.cancel()
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    /**
     * Builds a browsable, non-playable node; a null or blank cover gives no artwork.
     */
    fun folder(id: String, title: String, coverUri: String? = null, mediaType: Int): MediaItem =
        MediaItem.Builder().setMediaId(id).setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setArtworkUri(coverUri?.takeIf { it.isNotBlank() }?.let(Uri::parse))
                .setIsBrowsable(true).setIsPlayable(false).setMediaType(mediaType).build()
        ).build()

    /** The songs as playable items of the folder parentId, kept so that choosing one plays it among them. */
    fun registerTracks(parentId: String, songs: List<SongsModel>): List<MediaItem> = songs.mapIndexed { index, song ->
        val mediaId = "$parentId/$index"
        // Media ids are the parent id plus the index, for example "search/abc/2" for the third hit
        // of "abc". Registering the same folder again overwrites those entries, and this file
        // never removes any entry.
        tracks[mediaId] = songs to index
        MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(
            MediaMetadata.Builder().setTitle(song.title).setArtist(song.singer).setAlbumTitle(song.album)
                .setArtworkUri(song.coverUri.takeIf { it.isNotBlank() }?.let(Uri::parse))
                .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()
        ).build()
    }

    /** The library's playlists and albums, as the library screen shows them. */
    suspend fun libraryEntries(): List<LibraryEntry> = repository.api.getHomeFeed().firstSuccess() ?: emptyList()

    /** Repeat (its icon showing the mode) and close, the custom actions the notification provider places. */
    fun buildCustomLayout(mode: RepeatMode): List<CommandButton> = listOf(
        CommandButton.Builder()
            .setDisplayName("Repeat")
            .setIconResId(
                when (mode) {
                    // The icon follows the current mode, and the when covers each RepeatMode
                    // value.
                    RepeatMode.OFF -> R.drawable.ic_repeat_off
                    RepeatMode.ALL -> R.drawable.ic_repeat
                    RepeatMode.ONE -> R.drawable.ic_repeat_one
                }
            )
            .setSessionCommand(SessionCommand(ACTION_REPEAT, Bundle.EMPTY))
            .build(),
        CommandButton.Builder()
            .setDisplayName(getString(R.string.close))
            .setIconResId(R.drawable.ic_close)
            .setSessionCommand(SessionCommand(ACTION_CLOSE, Bundle.EMPTY))
            .build(),
    )

    /**
     * forward true moves to the next song and false to the previous one, both through
     * currentSongState.
     */
    fun advance(forward: Boolean) = currentSongState.skip(applicationContext, forward)

    /** A future the block completes from the service's scope. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> future(block: suspend () -> T): ListenableFuture<T> {
        // The future is created untyped and cast on return, so a single completeFuture helper
        // serves every T.
        val future = SettableFuture.create<Any?>()
        // The block runs on the service's main-thread scope; completeFuture decides how the future
        // is completed, failures included.
        scope.launch { completeFuture(future, block) }
        return future as ListenableFuture<T>
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        /**
         * Accepts every controller and adds repeat and close to the default session and library
         * commands, so any controller can send them.
         */
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                        .add(SessionCommand(ACTION_REPEAT, Bundle.EMPTY))
                        .add(SessionCommand(ACTION_CLOSE, Bundle.EMPTY))
                        .build()
                ).build()

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Any other custom action is answered as not supported and never reaches the receiver.
            if (customCommand.customAction != ACTION_REPEAT && customCommand.customAction != ACTION_CLOSE) {
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            // Both actions reuse the receiver's handling by calling onReceive directly with an
            // Intent named after the action, without sending a broadcast.
            PlaybackServiceMediaControlReceiver().onReceive(this@PlaybackService, Intent(customCommand.customAction))
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(
            LibraryResult.ofItem(
                folder(VMPPBridge.decryptString(27720), getString(R.string.app_name), mediaType = MediaMetadata.MEDIA_TYPE_FOLDER_MIXED),
                params,
            )
        )

        /**
         * The full list is built first and only then split into pages.
         */
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = future {
            // An error result has a null value and is returned unpaged; a success is passed to
            // pageOf.
            getChildrenResult(parentId, params).let { result -> pageOf(result.value ?: return@let result, page, pageSize, params) }
        }

        /**
         * The search runs on the service's scope. onGetSearchResult later reads the songs back
         * from searchCache under the same query string.
         */
        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> = future { searchResult(query, session, browser, params) }

        /**
         * Results are served from searchCache only, so a query that is not cached gives an empty
         * page. Items are registered under "search/<query>", so picking one plays it among that
         * query's hits.
         */
        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            Futures.immediateFuture(pageOf(registerTracks("search/$query", searchCache[query].orEmpty()), page, pageSize, params))

        /** A chosen track plays through the app's queue, among the songs of its folder. */
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // A negative startIndex is treated as 0. An id missing from tracks, such as one never
            // handed out by this service, plays nothing.
            tracks[mediaItems.getOrNull(startIndex.coerceAtLeast(0))?.mediaId]?.let { (songs, index) ->
                currentSongState.playSongAt(songs, index, applicationContext)
            }
            // The session never sets items on the player: SongPlayer loads the resolved stream itself.
            return Futures.immediateFailedFuture(UnsupportedOperationException())
        }

        /**
         * With pageSize 10, page 2 gives items 20 to 29, and a page past the end is empty. chunked
         * throws when pageSize is zero or negative.
         */
        private fun pageOf(items: List<MediaItem>, page: Int, pageSize: Int, params: LibraryParams?) =
            LibraryResult.ofItemList(items.chunked(pageSize).getOrElse(page) { emptyList() }, params)
    }

    companion object {
        /**
         * These strings serve both as session command actions and as the Intent actions passed to
         * the receiver.
         */
        const val ACTION_REPEAT = "ACTION_REPEAT"
        const val ACTION_CLOSE = "ACTION_CLOSE"

        /**
         * This lives in the companion, so it outlives any one service instance. Nothing here
         * resets it, so once set, later connect calls return early.
         */
        private var bound = false

        /**
         * Both callbacks do nothing: the binding only keeps the service created through
         * BIND_AUTO_CREATE.
         */
        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) = Unit

            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }

        /** Binds the app to the service once, so that it runs and shows its notification while a song plays. */
        fun connect(context: Context) {
            if (bound) return
            val intent = Intent(context, PlaybackService::class.java).setAction(MediaLibraryService.SERVICE_INTERFACE)
            // Binding uses the application context, so it is not tied to an activity. A failed
            // bind leaves bound false, and the next call tries again.
            bound = context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }
}
