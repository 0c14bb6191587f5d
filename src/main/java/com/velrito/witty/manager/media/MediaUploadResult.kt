/*
 * Outcome of one media upload; null thumbnail or audio URLs are stored as empty strings.
 */
package com.velrito.witty.manager.media

class MediaUploadResult(var success: Boolean, origin: String, thumbnail: String?, audio: String?, currentMedia: MediaModel) {
    var origin: String = origin
    var thumbnail = thumbnail ?: ""
    var audio = audio ?: ""
    var currentMedia: MediaModel = currentMedia
}
