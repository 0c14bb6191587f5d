/*
 * Implements every MediaPlayListener callback with an empty body, so an open subclass overrides
 * only the events it needs.
 */
package com.velrito.witty.widget.video

open class MediaPlayListenerAdapter : MediaPlayListener {
    override fun onBuffering() {}

    override fun onPrepared() {}

    override fun onCompletion() {}

    override fun onIdle() {}

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onError(error: Exception) {}

    override fun onSeekProcessed() {}

    override fun onRenderedFirstFrame() {}
}
