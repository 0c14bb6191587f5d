/*
 * Adds display and sharing helpers to CourseGroup, derived from its stages, remark, name and
 * favorite id.
 */
@file:JvmName("CourseGroupKt")

package com.velrito.witty.model.course

import android.net.Uri
import com.velrito.witty.manager.account.courseManager

fun CourseGroup.isCollected(): Boolean {
    return collectId.isNullOrEmpty().not()
}

val CourseGroup.displayStage: String?
    get() {
        // Remark is returned when set or when there is not exactly one stage; otherwise the single
        // stage's age name is shown.
        if (this.courses.size != 1 || this.remark.isNotEmpty()) {
            return this.remark
        }
        return this.courses.firstOrNull()?.category?.age?.name
    }

// 课程分享链接
// 1. courseName 参数使用 URLEncode 后的课程名，避免课程名中出现的 & # ？ 等字符导致无法读取完整的课程名
// 2. user 取 courseManager.id
// 3. showButton 参数值固定为 true
fun CourseGroup.shareUrl(): String? {
    return Uri.encode(this.name)?.let {
        "https://www.course-app.example/static/vue-lessondetails/#/web?courseName=$it&user=${courseManager.id}&showButton=true"
    }
}
