/*
 * Builds one typed media wrapper per kind around the same message, each created only when first
 * read.
 */
package com.velrito.witty.model.chat

class MessageMedia(message: MessageModel) {

    val image by lazy { MessageImageMedia(message) }

    val video by lazy { MessageVideoMedia(message) }

    val audio by lazy { MessageAudioMedia(message) }

    val location by lazy { MessageLocationMedia(message) }

    val imageGroup by lazy { MessageImageGroupMedia(message) }

}
