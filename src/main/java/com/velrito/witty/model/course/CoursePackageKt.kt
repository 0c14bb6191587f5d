@file:JvmName("CoursePackageKt")

package com.velrito.witty.model.course

import com.velrito.witty.manager.account.courseManager

fun CoursePackage.isCollected(): Boolean {
    return collectId.isNullOrEmpty().not()
}

// 课程套餐分享链接
// 1. coursePackId 参数使用套餐 id
// 2. user 取 courseManager.id
// 3. showButton 参数值固定为 true
fun CoursePackage.shareUrl(): String {
    // The id is inserted without encoding, unlike the group name in CourseGroup.shareUrl.
    return "https://www.course-app.example/static/vue-course-package/#/web?coursePackId=$id&user=${courseManager.id}&showButton=true"
}
