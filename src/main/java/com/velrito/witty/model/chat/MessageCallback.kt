/*
 * Carries per-message playback and transfer state for the UI. Assigning playProgress, playStatus
 * or netProgress at once invokes the matching listener. Listeners are held weakly, so a collected
 * one is skipped silently and callers must keep their own strong reference.
 */
package com.velrito.witty.model.chat

import java.lang.ref.WeakReference
import kotlin.properties.Delegates

class MessageCallback {

    var statusChanged: WeakReference<() -> Unit>? = null

    var waveHeights: ArrayList<Float>? = null

    /// 播放进度回调
    var playProgressChanged: WeakReference<(Float) -> Unit>? = null
    /**
     * Observable fires on every assignment, even when the value is unchanged.
     */
    var playProgress by Delegates.observable(0f) { _, _, newValue ->
        playProgressChanged?.get()?.invoke(newValue)
    }

    /// 播放状态回调
    var playStatusChanged: WeakReference<(MessagePlayStatus) -> Unit>? = null
    var playStatus by Delegates.observable(MessagePlayStatus.STOP) { _, _, newValue ->
        playStatusChanged?.get()?.invoke(newValue)
    }

    var interruptPostStatus = false

    /// 网络进度回调
    var netProgressChanged: WeakReference<(Int) -> Unit>? = null
    var netProgress by Delegates.observable(0) { _, _, newValue ->
        netProgressChanged?.get()?.invoke(newValue)
    }

}
