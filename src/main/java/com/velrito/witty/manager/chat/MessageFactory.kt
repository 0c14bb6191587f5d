/*
 * Builds chat MessageModel objects for a session: text with mentions, local media, image groups,
 * remote media, system notices, warnings, fake messages and copies. Apart from the fallback in
 * copy, each builder gives the message a fresh UUID, the session id and a send time from
 * getTrueTime. It then fills type-specific fields, packing most of them as strings into the
 * generic describe slots. The local media builder also moves the media files into paths derived
 * from the message.
 */
package com.velrito.witty.manager.chat

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toJsonTree
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.model.chat.ATSomeOne
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.model.chat.getCoverPath
import com.velrito.witty.model.chat.getOriginPath
import com.velrito.witty.model.chat.refreshUUID
import java.io.File
import java.util.Date

object MessageFactory {

    fun create(text: String, ats: List<ATSomeOne>? = null, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = Date().getTrueTime()
        message.content = text

        // With no mention list the message is plain text and describe1 is left untouched.
        ats ?: return message

        val atIds = mutableListOf<String>()
        ats.forEach {
            if (text.contains("@${it.name}")) {
                atIds.add(it.id)
            }
        }
        message.describe1 = if (atIds.isEmpty()) null else atIds.joinToString(",")
        return message
    }

    /**
     * A media type outside 1 to 5 leaves the message type and describe slots unset, but the files
     * below are still moved.
     */
    fun create(media: MediaModel, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = Date().getTrueTime()
        // Media type 1/2 -> message type 1, 3 -> 2, 4 -> 3, 5 -> 4
        when (media.type) {
            1, 2 -> {
                message.type = 1
                message.describe1 = media.width.toString()
                message.describe2 = media.height.toString()
                message.describe3 = media.fileSize.toString()
                message.describe6 = media.ext
            }
            3 -> {
                message.type = 2
                message.describe1 = media.width.toString()
                message.describe2 = media.height.toString()
                message.describe3 = media.fileSize.toString()
                message.describe6 = media.ext
            }
            4 -> {
                message.type = 3
                message.describe1 = media.duration.toString()
                message.content = media.note
                message.describe6 = media.ext
                message.describe3 = media.fileSize.toString()
            }
            5 -> {
                message.type = 4
                message.describe1 = media.width.toString()
                message.describe2 = media.height.toString()
                // Location messages reuse describe3 for longitude, where other types keep the file
                // size, and put latitude in describe5.
                message.describe3 = media.longitude.toString()
                message.describe5 = media.latitude.toString()
                message.describe6 = media.ext
                message.content = media.note
            }
        }


        // The cover is moved only when a path is set; the target path helpers take the message, so
        // this runs after its fields are filled.
        if (media.coverPath.isNotEmpty()) {
            try {
                val cover = File(media.coverPath)
                cover.copyTo(File(getCoverPath(message)))
                cover.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Kotlin's copyTo throws when the target already exists or the source is missing; the
        // exception is printed before delete runs, so the source stays and the message is still
        // returned.
        try {
            val file = File(media.filePath)
            file.copyTo(File(getOriginPath(message)))
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return message
    }

    /**
     * Image group messages are type 5; filling the group from the local medias is handed to
     * imageGroup, which also receives the message.
     */
    fun create(medias: List<MediaModel>, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = Date().getTrueTime()
        message.type = 5
        message.media.imageGroup.fillLocalMedias(medias, message)
        return message
    }

    /**
     * A video URL makes a type 2 message; otherwise an image URL makes a type 1 message; with
     * neither it returns null. describe4 holds the image URL in both cases.
     */
    fun create(content: NetMediaModel, session: SessionModel): MessageModel? {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = Date().getTrueTime()
        message.describe1 = content.width.toString()
        message.describe2 = content.height.toString()
        message.describe3 = content.fileSize.toString()
        message.describe6 = content.ext
        if (content.video != null) {
            message.type = 2
            message.url = content.video
            message.describe4 = content.image
        } else if (content.image != null) {
            message.type = 1
            message.url = content.image
            message.describe4 = content.image
        } else {
            return null
        }
        return message
    }

    /**
     * Notices are type -1 when important and -2 otherwise, with source 1; the caller's type is
     * stored as text in describe6.
     */
    fun createInfoMessage(info: String, describe1: String? = null, important: Boolean = false, type: Int = 0, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = Date().getTrueTime()
        message.content = info
        message.type = if (important) -1 else -2
        message.source = 1
        message.describe1 = describe1
        message.describe6 = type.toString()
        return message
    }
    /**
     * Warnings are type -3 with source 1, carry up to three details in describe1 to describe3 and
     * store type as text in describe6.
     */
    fun createWarningMessage(text: String, describe1: String? = null, describe2: String? = null, describe3: String? = null, type: Int = 0, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.source = 1
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = Date().getTrueTime()
        message.content = text
        message.type = -3
        message.describe1 = describe1
        message.describe2 = describe2
        message.describe3 = describe3
        message.describe6 = type.toString()
        return message
    }

    /**
     * Makes a type 0, source 1 message with status 2 whose sender is the session id itself.
     */
    fun createFakeMessage(content: String, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sender = session.id
        message.type = 0
        message.source = 1
        message.content = content
        message.status = 2
        message.sendTime = Date().getTrueTime()
        return message
    }

    /**
     * Duplicates a message by serialising it to a JSON tree and parsing it back. The duplicate
     * gets a new UUID, the current time and the target session, and destroy, urgent and anonymous
     * are cleared. If parsing yields null, a blank MessageModel is returned with none of these
     * set.
     */
    fun copy(message: MessageModel, session: SessionModel): MessageModel {
        val messageNew = message.toJsonTree().fromJson(MessageModel::class.java)
        messageNew?.refreshUUID()
        messageNew?.sendTime = Date().getTrueTime()
        messageNew?.sessionType = session.type
        messageNew?.sessionId = session.id
        messageNew?.destroy = 0
        messageNew?.urgent = false
        messageNew?.anonymous = false
        return messageNew ?: MessageModel()
    }
}
