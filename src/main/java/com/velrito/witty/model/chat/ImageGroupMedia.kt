/*
 * Wraps a nullable list of NetMediaModel items as one image-group value.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.manager.media.NetMediaModel

data class ImageGroupMedia(var medias: List<NetMediaModel>?)
