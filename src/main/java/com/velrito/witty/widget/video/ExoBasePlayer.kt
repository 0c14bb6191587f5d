/*
 * Wraps one SimpleExoPlayer. Assigning a Uri to dataSource stops the player and builds a
 * progressive media source, and assigning that to mediaSource sets and prepares it; start, pause,
 * seekTo, stop and release then drive playback. HTTP URIs are read through a disk cache shared by
 * every instance. The class registers itself for player, audio and video callbacks and maps them
 * to MediaPlayListener calls, while isPaused tracks only pauses made through pause().
 */
package com.velrito.witty.widget.video

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.net.OkHttpFactory
import java.io.File
import java.util.Locale
import kotlin.properties.Delegates

class ExoBasePlayer(val context: Context) : Player.EventListener, AudioListener, VideoListener {
    companion object {
        /**
         * Built lazily once per process, so every player shares one cache directory; SimpleCache
         * allows only one instance per directory. NoOpCacheEvictor never evicts, so cached media
         * stays until the directory is cleared.
         */
        val cache: SimpleCache by lazy {
            val cacheDir = File(appContext.externalCacheDir, "exo_media_cache")
            SimpleCache(
                cacheDir,
                NoOpCacheEvictor(),
                ExoDatabaseProvider(appContext)
            )
        }

        private const val TAG = "com.velrito.witty.widget.video.ExoBasePlayer"
    }

    /**
     * Set true only by pause() while playing; start, stop, reset and release all clear it.
     */
    private var isPaused = false

    var listener: MediaPlayListener? = null
    val player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()

    /**
     * Serves bytes from the shared cache and fetches misses upstream through the OkHttp client
     * OkHttpFactory.imageClient.
     */
    internal val httpDataSource: CacheDataSource.Factory by lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(OkHttpFactory.imageClient))
    }

    internal val defaultDataSource: DefaultDataSourceFactory by lazy {
        DefaultDataSourceFactory(
            context, Util.getUserAgent(
                context, Util.getUserAgent(
                    context, Util.getUserAgent(
                        context,
                        context.applicationContext.applicationInfo.name
                    )
                )
            )
        )
    }

    /**
     * Fires on every assignment, even of the same Uri. The player is first stopped with reset,
     * then a non-null Uri becomes a new mediaSource. Assigning null only stops, and mediaSource
     * keeps its previous value.
     */
    var dataSource by Delegates.observable<Uri?>(null) { _, _, newValue ->
        reset()
        newValue?.let { uri ->
            val factory: DataSource.Factory = if (uri.isHttpProtocol()) {
                httpDataSource
            } else {
                defaultDataSource
            }
            // Constant-bitrate seeking lets the extractor seek in files without a seek index by
            // estimating the byte position from the bitrate.
            mediaSource =
                ProgressiveMediaSource.Factory(
                    factory,
                    DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(
                        true
                    )
                ).createMediaSource(MediaItem.fromUri(uri))
        }
    }

    /**
     * Preparing only loads the source; playback begins once ready only while playWhenReady is
     * true, which start() sets.
     */
    var mediaSource by Delegates.observable<MediaSource?>(null) { _, _, newValue ->
        if (newValue != null) {
            player.setMediaSource(newValue)
            player.prepare()
        }
    }

    /**
     * Without these registrations none of the overrides below would run, and listener would get no
     * events.
     */
    init {
        player.addListener(this)
        player.addVideoListener(this)
        player.addAudioListener(this)
    }

    internal fun Uri.isHttpProtocol(): Boolean {
        return toString().toLowerCase(Locale.getDefault()).startsWith("http")
    }

    internal fun reset() {
        isPaused = false
        stop()
    }

    val currentPosition: Long
        get() = player.currentPosition

    var volume: Float
        get() = player.volume
        set(value) {
            player.volume = value
        }

    val duration: Long
        get() = player.duration

    fun start() {
        isPaused = false
        player.playWhenReady = true
    }

    fun pause() {
        // A no-op unless isPlaying, so calling it while idle or ended leaves isPaused false.
        if (isPlaying) {
            isPaused = true
            player.playWhenReady = false
        }
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    fun stop(reset: Boolean) {
        isPaused = false
        player.stop(reset)
        player.stop()
    }

    fun stop() {
        stop(true)
    }

    val state: Int
        get() = player.playbackState

    val isPausing: Boolean
        get() = isPaused

    /**
     * True while buffering or ready with playWhenReady set, so a buffering player that start() was
     * called on counts as playing.
     */
    val isPlaying: Boolean
        get() = player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE
                && player.playWhenReady

    fun release() {
        isPaused = false
        player.release()
    }

    override fun onPositionDiscontinuity(reason: Int) {
        super.onPositionDiscontinuity(reason)
        // Only seek discontinuities reach the listener; every other reason is dropped.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            listener?.onSeekProcessed()
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        listener?.onError(error)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        listener?.onLoadingChanged(isLoading)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        notifyStateChange()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        notifyStateChange()
    }

    private fun notifyStateChange() {
        // Reads the player's current state rather than a parameter, so a playWhenReady change
        // repeats the current state's callback: start() on a ready player fires onPrepared again.
        // Any other state, that is STATE_IDLE, maps to onIdle.
        when (player.playbackState) {
            Player.STATE_BUFFERING -> {
                listener?.onBuffering()
            }
            Player.STATE_READY -> {
                listener?.onPrepared()
            }
            Player.STATE_ENDED -> {
                listener?.onCompletion()
            }
            else -> listener?.onIdle()
        }
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        listener?.onRenderedFirstFrame()
    }

    /**
     * Registers directly on the underlying player, beside this class's own registration; those
     * callbacks bypass MediaPlayListener.
     */
    fun addListener(listener: Player.EventListener) {
        player.addListener(listener)
    }

    fun addVideoListener(listener: VideoListener) {
        player.addVideoListener(listener)
    }
}
