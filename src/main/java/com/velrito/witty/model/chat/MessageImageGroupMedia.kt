/*
 * Decodes a message's image group from JSON in describe1 for network images and describe2 for
 * local images, using empty lists when the JSON is absent. The fill methods replace a list and
 * write it back into the message's field.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.media.NetMediaModel

class MessageImageGroupMedia(message: MessageModel) {

    var images: List<NetMediaModel>
    var localImages: List<MediaModel>?

    init {
        images = message.describe1?.let {
            fromJson(it, ImageGroupMedia::class.java)
        }?.medias ?: ArrayList()

        localImages = message.describe2?.let {
            fromJson(it, LocalImageGroupMedia::class.java)
        }?.medias ?: ArrayList()
    }

    /** 返回图片的总数 */
    fun getCount(): Int {
        // Network images take precedence, so 2 network and 3 local images give 2, while 0 network
        // and 3 local give 3.
        if (images.isNotEmpty()) {
            return images.size
        }
        return localImages?.size ?: 1
    }

    /** 网络 */
    fun fillMedias(medias: List<NetMediaModel>, message: MessageModel) {
        var hasImage = false
        for (media in medias) {
            if (media.image?.isNotEmpty() == true) {
                hasImage = true
                break
            }
        }
        // If no entry has a non-empty image, the call does nothing, leaving images and the message
        // untouched.
        if (!hasImage) {
            return
        }
        images = medias
        message.describe1 = ImageGroupMedia(medias).toJson()
        message.url = "1"
    }

    /** 本地 */
    fun fillLocalMedias(localMedias: List<MediaModel>, message: MessageModel) {
        // Unlike fillMedias, this step applies with no content check.
        localImages = localMedias
        message.describe2 = LocalImageGroupMedia(localMedias).toJson()
    }
}
