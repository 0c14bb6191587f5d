/*
 * Validates outgoing text, media and files, returning a MessageError for the first rule broken or
 * null when the input passes.
 */
package com.velrito.witty.manager.chat

import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.other.WordFilter
import com.velrito.witty.model.chat.SessionModel
import java.io.File

class MessageFilter {

    private val wordFilter by lazy { WordFilter() }

    /**
     * Checks run as empty, length, then banned words; session type 3 caps text at 50 characters,
     * so 60 characters there gives LONG, while other types allow 4000.
     */
    fun check(text: String, session: SessionModel): MessageError? {
        if (text.trim().length <= 0) {
            return MessageError.EMPTY
        }
        if (session.type == 3 && text.length > 50) {
            return MessageError.LONG
        }
        if (text.length > 4000) {
            return MessageError.LONG
        }
        if (wordFilter.hasWord(text)) {
            return MessageError.BANNED
        }
        return null
    }

    fun check(media: MediaModel): MessageError? {
        // The Long literal keeps 10,485,760,000 bytes from overflowing Int.
        if (media.fileSize > 1024L * 1024L * 10000) {
            return MessageError.LARGE
        }
        return null
    }

    fun check(file: File): MessageError? {
        if (file.length() > 1024L * 1024L * 10000) {
            return MessageError.LARGE
        }
        return null
    }

}
