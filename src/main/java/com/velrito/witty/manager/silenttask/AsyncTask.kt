/*
 * Database-row form of a silent task, with its two media lists stored as JSON strings. toModel
 * parses them back into a SilentTask, the reverse of SilentTask.toEntity.
 */
package com.velrito.witty.manager.silenttask

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.media.NetMediaModel

data class AsyncTask(
    var dbId: Long = 0,
    var id: String,
    var text: String?,
    var type: Int,
    var originId: String?,
    var uploading: String?,
    var uploaded: String?,
    var desc1: String?,
    var desc2: String?
) {
    fun toModel(): SilentTask {
        return SilentTask().also {
            it.dbId = dbId
            it.id = id
            it.text = text
            it.type = type
            it.originId = originId
            // A null column stays a null list; the TypeToken carries the element type, which a
            // plain class reference would lose.
            it.uploading = uploading?.fromJson(object : TypeToken<ArrayList<MediaModel>>() {})
            it.uploaded = uploaded?.fromJson(object : TypeToken<ArrayList<NetMediaModel>>() {})
            it.desc1 = desc1
            it.desc2 = desc2
        }
    }
}
