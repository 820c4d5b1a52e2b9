package by.calritra.spotishkafly.di

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import by.calritra.spotishkafly.MyApplication
import by.calritra.spotishkafly.audio.LiveFlacBitrateDataSourceFactory
import by.calritra.spotishkafly.audio.LosslessCacheKeyFactory
import by.calritra.spotishkafly.audio.ResilientPlaybackDataSourceFactory
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.addDownloadedSong
import by.calritra.spotishkafly.data.preferences.addToHistory
import by.calritra.spotishkafly.data.preferences.downloadFile
import by.calritra.spotishkafly.data.preferences.getAlternativeStream
import by.calritra.spotishkafly.data.preferences.getCrossfadeMs
import by.calritra.spotishkafly.data.preferences.getDownloadedSongs
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.data.preferences.isVideoFallbackEnabled
import by.calritra.spotishkafly.data.preferences.saveLastPlayback
import by.calritra.spotishkafly.data.preferences.saveLastQueue
import by.calritra.spotishkafly.providers.AudioProviders
import by.calritra.spotishkafly.ui.notification.PlaybackService
import com.obdenix.innertube.YouTube
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one player. A song is asked for by its query (its [SongsModel.url]); the query is
 * resolved to a stream ([resolveStreamUrl]) and played through a Media3 ExoPlayer whose data comes
 * through the stream cache. The state it reports to is [boundState].
 */
object SongPlayer {
    var player: ExoPlayer? = null
    var boundState: CurrentSongState? = null

    /** The query last asked for; a resolve that finishes for another query is dropped. */
    @Volatile var currentRequest: String? = null
    /** The query the player holds now. */
    var loadedQuery: String? = null
    /** The song to start at [restorePositionMs] the next time it is loaded (once). */
    var restoreQuery: String? = null
    var restorePositionMs: Long = 0L
    var playWhenResolved: Boolean = true
    @Volatile var isCrossfading: Boolean = false

    /** The steps of the last stream resolution, shown in the player's log box. */
    val resolutionLogs = mutableStateListOf<String>()

    private const val CROSSFADE_STEP_MS = 50
    private const val INTRO_BYTES = 512L * 1024
    private const val CACHE_BYTES = 512L * 1024 * 1024
    private const val WATCH_INTERVAL_MS = 500L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null
    private var mediaId: String? = null
    private var watchJob: Job? = null
    private var crossfadeJob: Job? = null
    private var nextPlayer: ExoPlayer? = null
    private var prefetchedFor: String? = null
    private var savedQueue: List<SongsModel>? = null
    private var cache: SimpleCache? = null
    private var cacheDir: File? = null
    /** The query each resolved stream URL was found for. */
    private val resolvedQueries = ConcurrentHashMap<String, String>()
    /** Download progress in percent, by the song's query. */
    private val downloads = ConcurrentHashMap<String, Int>()

    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    private val listener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            boundState?.setPlaying(playWhenReady)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            boundState?.updateBuffering(playbackState == Player.STATE_BUFFERING)
            if (playbackState == Player.STATE_ENDED) onSongEnded()
        }

        override fun onPlayerError(error: PlaybackException) {
            log("\u2717 Playback: ${error.message}")
            boundState?.updateResolveError(error.message ?: error.errorCodeName)
            boundState?.setPlaying(false)
        }
    }

    // ---- Playback ----

    /** Resolves [url] (a song's query) and plays it; a later call replaces an earlier one. */
    fun playSong(url: String, context: Context, mediaId: String) {
        val ctx = context.applicationContext
        appContext = ctx
        this.mediaId = mediaId
        currentRequest = url
        playWhenResolved = true
        if (isCrossfading) cancelCrossfade()
        boundState?.updateResolveError(null)
        updateResolveStatus(true)
        songFor(url)?.let { addToHistory(ctx, it) }
        scope.launch { SongPlayerPlaySongJob(url, ctx).run() }
        PlaybackService.connect(ctx)
    }

    /** The next time [url] is loaded it starts at [positionMs]. */
    fun setRestorePoint(url: String, positionMs: Long) {
        restoreQuery = url
        restorePositionMs = positionMs
    }

    /**
     * Plays the loaded song; while a song is resolved it plays once it is loaded, and with none
     * loaded yet the restored song is resolved and played.
     */
    fun play() {
        playWhenResolved = true
        if (boundState?.isResolving?.value == true) return
        val loaded = player?.takeIf { loadedQuery != null && loadedQuery == currentRequest }
        if (loaded != null) {
            loaded.play()
        } else {
            val query = restoreQuery ?: currentRequest ?: return
            playSong(query, MyApplication.instance, mediaId ?: "song/${boundState?.currentSongId?.value}")
        }
    }

    fun pause() {
        playWhenResolved = false
        player?.pause()
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    fun getDuration(): Long = player?.duration?.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L

    fun updateResolveStatus(resolving: Boolean) {
        boundState?.updateResolving(resolving)
    }

    fun ensurePlayer(context: Context) {
        if (player == null) player = buildPlayer(context, true).also { it.addListener(listener) }
    }

    private fun buildPlayer(context: Context, handleAudioFocus: Boolean): ExoPlayer =
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory(context)))
            .setAudioAttributes(audioAttributes, handleAudioFocus)
            .setHandleAudioBecomingNoisy(true)
            .build()

    /** The queue's song asked for by [query]. */
    private fun songFor(query: String): SongsModel? = boundState?.queue?.value?.firstOrNull { it.url == query }

    /** The stream as a media item with the song's metadata, cached under the song's key. */
    fun buildMediaItem(url: String, mime: String?, query: String): MediaItem {
        val song = songFor(query)
        val metadata = MediaMetadata.Builder()
        if (song != null) {
            metadata.setTitle(song.title)
                .setArtist(song.singer)
                .setAlbumTitle(song.album)
                .setArtworkUri(song.coverUri.takeIf { it.isNotBlank() }?.let(Uri::parse))
        }
        return MediaItem.Builder()
            .setUri(url)
            .setMimeType(mime)
            .setMediaId((if (query == currentRequest) mediaId else null) ?: song?.let { "song/${it.id}" } ?: query)
            .setCustomCacheKey(LosslessCacheKeyFactory.buildCacheKey(query, url))
            .setMediaMetadata(metadata.build())
            .build()
    }

    /** The stream's MIME type from its mime parameter or file extension, or null to let the player sniff it. */
    fun streamMimeType(url: String): String? {
        val uri = Uri.parse(url)
        uri.takeIf { it.isHierarchical }?.getQueryParameter("mime")?.let { return it.substringBefore(';') }
        return when (uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()) {
            "flac" -> MimeTypes.AUDIO_FLAC
            "mp3" -> MimeTypes.AUDIO_MPEG
            "m4a", "mp4" -> MimeTypes.AUDIO_MP4
            "webm" -> MimeTypes.AUDIO_WEBM
            "ogg", "opus" -> MimeTypes.AUDIO_OGG
            "wav" -> MimeTypes.AUDIO_WAV
            else -> null
        }
    }

    private fun onSongEnded() {
        val state = boundState ?: return
        val ctx = appContext ?: return
        if (state.repeatMode.value == RepeatMode.ONE) {
            player?.seekTo(0L)
            player?.play()
            return
        }
        val before = state.currentSongIndex.value
        state.skip(ctx, true)
        if (state.currentSongIndex.value == before) state.setPlaying(false)
    }

    /**
     * Every half second while a song is loaded: saves it with its position and its queue for the
     * next start, prefetches the next song's intro once, and starts the crossfade into it when
     * the song is that close to its end.
     */
    fun startPositionWatch() {
        watchJob?.cancel()
        watchJob = scope.launch(Dispatchers.Main) {
            while (isActive) {
                watchPosition()
                delay(WATCH_INTERVAL_MS)
            }
        }
    }

    private fun watchPosition() {
        val current = player ?: return
        val ctx = appContext ?: return
        val state = boundState ?: return
        val queue = state.queue.value
        val index = state.currentSongIndex.value
        val song = queue.getOrNull(index)?.takeIf { it.url == loadedQuery } ?: return
        saveLastPlayback(ctx, song, current.currentPosition)
        if (queue !== savedQueue) {
            saveLastQueue(ctx, queue)
            savedQueue = queue
        }
        val next = queue.getOrNull(index + 1) ?: return
        if (prefetchedFor != loadedQuery) {
            prefetchedFor = loadedQuery
            scope.launch { SongPlayerPrefetchJob(ctx, next.url).run() }
        }
        val crossfadeMs = getCrossfadeMs(ctx)
        val duration = current.duration
        if (crossfadeMs > 0 && !isCrossfading && current.isPlaying && duration > 0 &&
            state.repeatMode.value != RepeatMode.ONE && duration - current.currentPosition <= crossfadeMs
        ) {
            startCrossfade(next, ctx, crossfadeMs, index)
        }
    }

    /** Fades from the song at [index] into [next] over [configuredMs] (less when less is left). */
    fun startCrossfade(next: SongsModel, ctx: Context, configuredMs: Int, index: Int) {
        isCrossfading = true
        scope.launch { SongPlayerTriggerCrossfade(next, ctx, configuredMs, index).invoke() }
    }

    // ---- Crossfade ----

    fun calculateRemainingTime(configuredMs: Int): Long {
        val current = player ?: return configuredMs.toLong()
        if (current.duration == C.TIME_UNSET) return configuredMs.toLong()
        return (current.duration - current.currentPosition).coerceAtLeast(0L)
    }

    /** Starts the next song silent on a second player, which takes over when the fade ends. */
    fun setupCrossfade(ctx: Context, nextSong: SongsModel, nextUrl: String) {
        // Another song was asked for while the next one was resolved.
        if (!isCrossfading) return
        val next = buildPlayer(ctx, false)
        next.volume = 0f
        next.setMediaItem(buildMediaItem(nextUrl, streamMimeType(nextUrl), nextSong.url))
        next.prepare()
        next.playWhenReady = true
        nextPlayer = next
        updateResolveStatus(true)
    }

    suspend fun performCrossfade(delayMs: Int, djMode: Boolean, nextSong: SongsModel, nextIdx: Int) {
        if (!isCrossfading) return
        val steps = (delayMs / CROSSFADE_STEP_MS).coerceAtLeast(1)
        coroutineScope {
            crossfadeJob = coroutineContext[Job]
            SongPlayerCrossfadeJob(steps, delayMs / steps, nextSong, nextIdx, djMode).run(this)
        }
    }

    /**
     * One step of the fade at angle [eased] (0..PI/2): the current song falls along the cosine and
     * the next rises along the sine. In DJ mode both stay at full volume through the middle: the
     * next song comes in over the first half and the current one leaves over the second.
     */
    fun crossfadeStep(eased: Float, djMode: Boolean, ratio: Float) {
        val outgoing = if (djMode) (if (ratio < 0.5f) 1f else cos((ratio - 0.5f) * PI).toFloat()) else cos(eased)
        val incoming = if (djMode) (if (ratio < 0.5f) sin(ratio * PI).toFloat() else 1f) else sin(eased)
        player?.volume = outgoing.coerceIn(0f, 1f)
        nextPlayer?.volume = incoming.coerceIn(0f, 1f)
    }

    /** The next player becomes the player, and the next song at [nextIdx] the current one. */
    suspend fun finalizeCrossfade(nextSong: SongsModel, nextIdx: Int) = withContext(Dispatchers.Main) {
        val next = nextPlayer ?: return@withContext
        if (!isCrossfading) return@withContext
        nextPlayer = null
        player?.let {
            it.removeListener(listener)
            it.release()
        }
        next.volume = 1f
        next.setAudioAttributes(audioAttributes, true)
        next.addListener(listener)
        player = next
        currentRequest = nextSong.url
        loadedQuery = nextSong.url
        mediaId = "song/${nextSong.id}"
        isCrossfading = false
        appContext?.let { ctx ->
            boundState?.updateSongState(nextSong.coverUri, nextSong.title, nextSong.singer, true, nextSong.id, nextIdx, nextSong.album)
            boundState?.updateLikeState(isSongLiked(ctx, nextSong.id.toString()))
            addToHistory(ctx, nextSong)
        }
        scope.launch { SongPlayerDelayedStatus().run() }
    }

    /** Drops the next player and puts the current song back to full volume. */
    fun cancelCrossfade() {
        isCrossfading = false
        crossfadeJob?.cancel()
        crossfadeJob = null
        scope.launch(Dispatchers.Main.immediate) {
            nextPlayer?.release()
            nextPlayer = null
            player?.volume = 1f
            updateResolveStatus(false)
        }
    }

    // ---- Stream resolution ----

    private fun log(line: String) {
        resolutionLogs.add(line)
    }

    /**
     * The stream for [query], first found of: the song's alternative stream (a local file or a
     * YouTube video), its download, the providers, then a YouTube search (songs, then any videos
     * when the video fallback is on). A query that is already
     * a file, content or web address plays as it is. [logSteps] marks a resolve the user waits for
     * (play, crossfade): only those are logged for the player, each step with ✓ or ✗.
     */
    suspend fun resolveStreamUrl(query: String, ctx: Context, logSteps: Boolean): String? = withContext(Dispatchers.IO) {
        fun step(line: String) { if (logSteps) log(line) }
        if (logSteps) resolutionLogs.clear()
        step("Resolving: ${searchText(query)}")
        val direct = Uri.parse(query).scheme?.lowercase()
        if (direct in setOf("file", "content", "http", "https") || query.startsWith("/")) {
            step("\u2713 Direct source")
            return@withContext resolved(query, if (query.startsWith("/")) Uri.fromFile(File(query)).toString() else query)
        }
        // The chosen level, for the providers (lossless or not) and the YouTube stream. A download's resolve runs
        // while the download is registered, so it takes the download quality.
        val quality = AudioProviders.chosenQuality(ctx, forDownload = isDownloading(query))
        getAlternativeStream(ctx, query)?.let { alternative ->
            if (alternative.isLocal) {
                step("\u2713 Alternative: local file")
                return@withContext resolved(query, alternative.value)
            }
            if (alternative.isYouTube) {
                val url = YouTube.player(youTubeVideoId(alternative.value), quality.audioQuality).getOrNull()
                step(if (url != null) "\u2713 Alternative: YouTube" else "\u2717 Alternative: YouTube stream not found")
                if (url != null) return@withContext resolved(query, url)
            }
        }
        val downloaded = ctx.getDownloadedSongs().firstOrNull { it.url == query }?.let { downloadFile(ctx, it) }
        if (downloaded != null && downloaded.exists()) {
            step("\u2713 Downloaded file")
            return@withContext resolved(query, Uri.fromFile(downloaded).toString())
        }
        resolveFromProviders(query, ctx, quality.lossless, logSteps)?.let { return@withContext resolved(query, it) }
        var found = YouTube.search(searchText(query)).getOrNull().orEmpty()
        if (found.isEmpty() && isVideoFallbackEnabled(ctx)) {
            step("\u2717 YouTube Music: no match, trying videos")
            found = YouTube.search(searchText(query), videos = true).getOrNull().orEmpty()
        }
        for (videoId in found.take(3)) {
            val url = YouTube.player(videoId, quality.audioQuality).getOrNull() ?: continue
            step("\u2713 YouTube: $videoId")
            return@withContext resolved(query, url)
        }
        step(if (found.isEmpty()) "\u2717 YouTube: no match" else "\u2717 YouTube: no audio stream")
        null
    }

    /**
     * The providers' chain (lossless and others), tried after the song's own sources and before
     * the YouTube search: the stream URL of the first provider that has the song, or null.
     */
    private suspend fun resolveFromProviders(query: String, ctx: Context, lossless: Boolean, logSteps: Boolean): String? =
        AudioProviders.resolve(ctx, query, searchText(query), lossless) { line -> if (logSteps) log(line) }

    private fun resolved(query: String, url: String): String {
        resolvedQueries[url] = query
        return url
    }

    /** The words a song is searched by: its query after the track id. */
    private fun searchText(query: String): String = query.substringAfter('|').trim()

    /** A watch link, a short link or a bare id, as the video id. */
    private fun youTubeVideoId(value: String): String {
        val uri = Uri.parse(value)
        return uri.takeIf { it.isHierarchical }?.getQueryParameter("v")
            ?: uri.host?.takeIf { it.endsWith("youtu.be") }?.let { uri.lastPathSegment }
            ?: value
    }

    // ---- Cache ----

    private fun cache(context: Context): SimpleCache = synchronized(this) {
        val dir = File(context.cacheDir, "media")
        cache?.takeIf { cacheDir == dir }?.let { return it }
        cache?.release()
        SimpleCache(dir, LeastRecentlyUsedCacheEvictor(CACHE_BYTES), StandaloneDatabaseProvider(context)).also {
            cache = it
            cacheDir = dir
        }
    }

    private fun upstreamFactory(context: Context): DataSource.Factory =
        DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))

    /** Cache over (resilient over (bitrate-measuring over file/content/HTTP)), keyed by LosslessCacheKeyFactory. */
    private fun dataSourceFactory(context: Context): CacheDataSource.Factory {
        val measured = LiveFlacBitrateDataSourceFactory(
            upstreamFactory = upstreamFactory(context),
            isEnabled = { true },
            mediaIdResolver = { spec -> resolvedQueries[spec.uri.toString()] },
            isParserCandidate = { spec, _ -> streamMimeType(spec.uri.toString()) == MimeTypes.AUDIO_FLAC },
            sampleRateProvider = { 44_100 },
            onBitrate = { _, bitsPerSecond, _, _ -> log("\u2713 FLAC ${bitsPerSecond / 1000} kbps") },
        )
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setCacheKeyFactory(LosslessCacheKeyFactory)
            .setUpstreamDataSourceFactory(ResilientPlaybackDataSourceFactory(measured))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Caches the first part of a stream, so the song starts at once when it comes. */
    fun cacheIntro(url: String, ctx: Context) {
        val key = LosslessCacheKeyFactory.buildCacheKey(resolvedQueries[url], url)
        val spec = DataSpec.Builder().setUri(url).setLength(INTRO_BYTES).setKey(key).build()
        runCatching { CacheWriter(dataSourceFactory(ctx).createDataSource(), spec, null, null).cache() }
    }

    /** Forgets the song's cached stream; with [replay], the song if loaded is resolved again at its position. */
    fun invalidateSongCache(song: SongsModel, context: Context, replay: Boolean) {
        val ctx = context.applicationContext
        scope.launch {
            runCatching { cache(ctx).removeResource(LosslessCacheKeyFactory.buildCacheKey(song.url, "")) }
            resolvedQueries.entries.removeIf { it.value == song.url }
            if (replay && song.url == loadedQuery) withContext(Dispatchers.Main) {
                setRestorePoint(song.url, getCurrentPosition())
                playSong(song.url, ctx, "song/${song.id}")
            }
        }
    }

    fun clearCaches(context: Context) {
        val cache = cache(context.applicationContext)
        cache.keys.toList().forEach { runCatching { cache.removeResource(it) } }
        resolvedQueries.clear()
        // YouTube's session goes too; a fresh visitor id is fetched as at the app's start.
        YouTube.visitorData = null
        YouTube.cookie = null
        scope.launch { YouTube.visitorData = YouTube.visitorData().getOrNull() ?: YouTube.visitorData }
    }

    // ---- Downloads ----

    fun isDownloading(url: String): Boolean = downloads.containsKey(url)

    fun downloadProgress(url: String): Int = downloads[url] ?: 0

    /** Writes the song's stream to its download file and records it; [onDone] hears the outcome on Main. */
    fun downloadSong(song: SongsModel, context: Context, onDone: (Boolean) -> Unit) {
        val ctx = context.applicationContext
        if (downloads.putIfAbsent(song.url, 0) != null) return
        scope.launch {
            val ok = runCatching {
                val url = resolveStreamUrl(song.url, ctx, false) ?: error("No stream for ${song.url}")
                val target = downloadFile(ctx, song)
                target.parentFile?.mkdirs()
                val part = File(target.path + ".part")
                val source = upstreamFactory(ctx).createDataSource()
                val length = source.open(DataSpec(Uri.parse(url)))
                try {
                    part.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        var written = 0L
                        while (true) {
                            val read = source.read(buffer, 0, buffer.size)
                            if (read == C.RESULT_END_OF_INPUT) break
                            out.write(buffer, 0, read)
                            written += read
                            if (length > 0) downloads[song.url] = (written * 100 / length).toInt()
                        }
                    }
                } finally {
                    source.close()
                }
                check(part.renameTo(target))
                addDownloadedSong(ctx, song)
            }.isSuccess
            downloads.remove(song.url)
            withContext(Dispatchers.Main) { onDone(ok) }
        }
    }

}
