/*
 * A ConstraintLayout that inflates stream_video_view, binds its PlayerView to an ExoBasePlayer it
 * owns, and forwards the playback API, properties and listener to that player. The player gets the
 * application context, so it holds no reference to the view's context.
 */
package com.velrito.witty.widget.video

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.velrito.witty.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlin.properties.Delegates

class ExoVideoPlayer(
    context: Context, attrs: AttributeSet?
) : ConstraintLayout(context, attrs), CoroutineScope by MainScope() {
    internal val player = ExoBasePlayer(context.applicationContext)

    /**
     * Each assignment is copied to player.listener; the getter returns this view's own stored
     * value.
     */
    var listener: MediaPlayListener? by Delegates.observable<MediaPlayListener?>(null) { _, _, newValue ->
        player.listener = newValue
    }

    var dataSource: Uri?
        get() = player.dataSource
        set(value) {
            player.dataSource = value
        }

    val isPausing: Boolean
        get() = player.isPausing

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
        player.start()
    }

    fun pause() {
        player.pause()
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    private fun stop(reset: Boolean) {
        player.stop(reset)
    }

    /**
     * The only public stop always resets, since the overload taking a flag is private.
     */
    fun stop() {
        stop(true)
    }

    val state: Int
        get() = player.state

    val isPlaying: Boolean
        get() = player.isPlaying

    fun release() {
        player.release()
    }

    init {
        LayoutInflater.from(context).inflate(
            R.layout.stream_video_view, this, true
        )

        val playerView = findViewById<PlayerView>(R.id.player_view)
        playerView.player = player.player
    }

    /**
     * Returning true intercepts every touch, the first ACTION_DOWN included, so child views such
     * as the PlayerView controls receive none and events go to this layout's onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }
}
