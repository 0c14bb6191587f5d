/*
 * Creates new silent tasks, each with a fresh random UUID as id and dbId left at 0.
 */
package com.velrito.witty.manager.silenttask

import com.velrito.witty.manager.media.MediaModel
import java.util.UUID

object SilentTaskFactory {

    fun createTaskForAccount(): SilentTask {
        return SilentTask().also {
            it.id = UUID.randomUUID().toString()
            it.type = SilentTaskType.UPDATE_ACCOUNT
        }
    }

    /**
     * The lesson id goes into originId, and the single media item starts as a one-element
     * uploading list.
     */
    fun createTaskForLessonRecord(lessonId: String, media: MediaModel): SilentTask {
        return SilentTask().also {
            it.id = UUID.randomUUID().toString()
            it.type = SilentTaskType.LESSON_RECORD
            it.originId = lessonId
            it.uploading = arrayListOf(media)
        }
    }
}
