/*
 * Account helpers: a folder path derived from the account id, and sync, which updates a model in
 * place.
 */
package com.velrito.witty.model.account

import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getAccountDir

val AccountModel.folderPath: String
    get() = appContext.getAccountDir(id).absolutePath

@JvmName("folderPathOf")
fun AccountModel.getFolderPath(): String = folderPath

/**
 * Keeps id, phone, token, dbId, createdTime and finishedLessonCnt; the nested info objects are
 * shared with the source, not copied.
 */
fun AccountModel.sync(info: AccountModel) {
    type = info.type
    status = info.status
    searchMe = info.searchMe
    this.info = info.info
    childInfo = info.childInfo
    teacherInfo = info.teacherInfo
    loginTime = info.loginTime
}
