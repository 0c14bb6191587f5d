/*
 * Wraps a nullable list of local MediaModel items as one image-group value.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.manager.media.MediaModel

data class LocalImageGroupMedia(var medias: List<MediaModel>?)
