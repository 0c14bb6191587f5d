package com.velrito.witty.manager.media

/**
 * True once more than ten minutes (600,000 ms) have passed since the upload started. The retry
 * count is ignored.
 */
val defaultRetryUntil: (uploadStartTimestamp: Long, retryTimes: Int) -> Boolean = { uploadStartTimestamp, _ ->
    System.currentTimeMillis() - uploadStartTimestamp > 10 * 60 * 1000
}
