/*
 * Derives the on-disk paths for a message's files under the current account's Session folder and
 * checks whether those files exist. It sets the appearance flags for a row by comparing the
 * message with the one before it, and converts the model to a Message entity. Every path depends
 * on the sanitised session id and message id, and on describe6 read as a file extension.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.common.ext.hasFile
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.model.account.folderPath
import java.io.File
import java.util.UUID

/**
 * Only the last path segment is kept, so "../x" becomes "x", and a bare ".." becomes "__".
 */
private fun String.asFileName(): String =
    File(this).name.let { if (it == "." || it == "..") it.replace('.', '_') else it }

/**
 * With no current account, the path falls back to a literal "error" folder.
 */
val MessageModel.folderPath: String
    get() = "${accountManager.currentAccount?.folderPath ?: "error"}${File.separator}Session${File.separator}${sessionId.asFileName()}"

/**
 * With describe6 "jpg" and id "m1" the name is "m1.jpg", while a null or empty describe6 gives
 * just "m1".
 */
val MessageModel.originPath: String
    get() {
        describe6?.let { fileType ->
            if (fileType.isNotEmpty())
                return folderPath + File.separator + "$id.$fileType".asFileName()
        }
        return folderPath + File.separator + id.asFileName()
    }

/**
 * Any non-empty describe6 gives "<id>_thumb.jpg" whatever the extension; otherwise the name has no
 * extension.
 */
val MessageModel.coverPath: String
    get() {
        describe6?.let { fileType ->
            if (fileType.isNotEmpty())
                return folderPath + File.separator + "${id}_thumb.jpg".asFileName()
        }
        return folderPath + File.separator + "${id}_thumb".asFileName()
    }

@JvmName("originPathOf")
fun getOriginPath(message: MessageModel) = message.originPath

@JvmName("coverPathOf")
fun getCoverPath(message: MessageModel) = message.coverPath

val MessageModel.haveOrigin: Boolean
    get() = originPath.hasFile()

val MessageModel.haveCover: Boolean
    get() = coverPath.hasFile()

fun MessageModel.showUIBy(previous: MessageModel?, isDivider: Boolean = false) {
    appearance.showHistoryDivider = isDivider

    val isGroup = sessionType == 1 || sessionType == 2 || sessionType == 9

    // The time shows after more than a minute's gap or right after an INFO row. With no previous
    // message the gap is measured from 0, and session type 2 never shows the time.
    appearance.showTime = if (sessionType == 2) false else sendTime - (previous?.sendTime ?: 0) > 60 * 1000 || (previous != null && (previous.type == MessageType.INFO))
    appearance.showAvatar = true
    appearance.showName = appearance.showAvatar && isGroup

    // INFO rows get spacing unless they follow another INFO row. Other rows drop their spacing
    // right after an INFO row when the time is already shown.
    if (type == MessageType.INFO) {
        appearance.showSpacing = previous == null || previous.type != MessageType.INFO
    } else {
        appearance.showSpacing = if (previous != null && previous.type == MessageType.INFO && appearance.showTime) false else appearance.showAvatar
    }

}

fun MessageModel.refreshUUID() {
    id = UUID.randomUUID().toString()
}

/**
 * Types 1 to 5 are the media kinds, and they still need an upload while url is null.
 */
fun needUpload(message: MessageModel): Boolean = message.type in 1..5 && message.url == null

/**
 * The arguments are positional, so the field order here must line up with the Message constructor.
 */
fun MessageModel.toEntity(): Message = Message(dbId, id, version, sendTime, readTime, content, url, sessionId, sessionType, sender, senderName, senderAvatar, source, status, type, destroy, anonymous, urgent, describe1, describe2, describe3, describe4, describe5, describe6)
