/*
 * Callbacks ExoBasePlayer invokes for playback states, loading, errors, seeks and the first
 * rendered frame.
 */
package com.velrito.witty.widget.video

interface MediaPlayListener {

    fun onBuffering()

    fun onPrepared()

    fun onCompletion()

    fun onIdle()

    fun onLoadingChanged(isLoading: Boolean)

    fun onError(error: Exception)

    fun onSeekProcessed()

    fun onRenderedFirstFrame()
}
