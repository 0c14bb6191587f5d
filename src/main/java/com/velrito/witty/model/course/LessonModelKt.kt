/*
 * Extension helpers that derive storage paths and join eligibility from a LessonModel.
 * getServerWareMedias flattens getAllWare into videos then images, leaving texts out.
 * getLocalWareMedias maps each of those media to an IDMediaModel stored under the lesson folder.
 * inJoinTime and joinCheck compare getTrueTime(Date()) against the appointment times.
 */
package com.velrito.witty.model.course

import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.media.IDMediaModel
import com.velrito.witty.manager.media.IDNetMediaModel
import com.velrito.witty.model.account.getFolderPath
import java.util.Date

fun LessonModel.getFolderPath(): String {
    // With no current account the path falls back to "/error/Lesson/<id>".
    val accountFolderPath = accountManager.currentAccount?.getFolderPath()?:"/error"
    return accountFolderPath + "/Lesson/" + this.id
}

fun LessonModel.getServerWareMedias(): List<IDNetMediaModel> {
    val mediaList = arrayListOf<IDNetMediaModel>()

    val wareInfo = this.getAllWare()
    wareInfo?.let {
        mediaList.addAll(it.videos)
        mediaList.addAll(it.images)
    }

    return mediaList
}

val LessonModel.folderPath: String
    /**
     * The JvmName keeps this getter from clashing on the JVM with the getFolderPath extension
     * function.
     */
    @JvmName("folderPathOf") get() = getFolderPath()

val LessonModel.serverWareMedias: List<IDNetMediaModel>
    @JvmName("serverWareMediasOf") get() = getServerWareMedias()

fun LessonModel.getLocalWareMedias(): List<IDMediaModel> {
    val serverWareMedias = getServerWareMedias()
    val localWareMediaList = arrayListOf<IDMediaModel>()

    for (serverWareMedia in serverWareMedias) {
        val localWareMedia = IDMediaModel(serverWareMedia.id)
        // For media id "a1" with ext "mp4" this gives "<folder>/Lesson/<lessonId>/a1.mp4".
        // getFolderPath reads the current account again for each item.
        localWareMedia.filePath = getFolderPath() + "/" + serverWareMedia.id + "." + serverWareMedia.ext
        // A missing cover image becomes an empty path.
        localWareMedia.coverPath = serverWareMedia.image ?: ""
        localWareMedia.width = serverWareMedia.width
        localWareMedia.height = serverWareMedia.height
        localWareMedia.type = serverWareMedia.type
        localWareMedia.duration = serverWareMedia.duration
        localWareMedia.fileSize = serverWareMedia.fileSize
        localWareMediaList.add(localWareMedia)
    }
    return localWareMediaList
}

/**
 * 是否在上课时间
 */
fun LessonModel.inJoinTime():Boolean{
    if (appointment == null) return false

    val currentTime = getTrueTime(Date())
    val starTime = appointment!!.startTime
    // The window opens advancedTime before startTime and closes at endTime, and both bounds are
    // exclusive.
    val advancedTime = 600000

    return (currentTime > starTime - advancedTime) && (currentTime < appointment!!.endTime)
}

/**
 * 进入课程判断
 */
fun LessonModel.joinCheck(): String? {
    var msg: String? = null

    // The checks run in order and the first match wins. A null result means the lesson may be
    // joined.
    if (appointment == null) {
        msg = "该课程未预约，让家人去预约吧~"
    } else if (status == LessonModel.Status.ERROR) {
        msg = "课程异常"
    } else if (status == LessonModel.Status.COMPLETED) {
        msg = "课程已结束"
    } else if (status < LessonModel.Status.RUNNING &&
            getTrueTime(Date()) > appointment!!.endTime) {
        msg = "课程已逾期"
    } else if (!inJoinTime()) {
        msg = "未到开课时间，教室未开放"
    }

    return msg
}
