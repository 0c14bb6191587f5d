/*
 * In-memory silent task. toEntity turns its two media lists into JSON strings for an AsyncTask row
 * and copies the other fields unchanged.
 */
package com.velrito.witty.manager.silenttask

import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.media.NetMediaModel

class SilentTask {
    /**
     * Gson skips transient fields, so dbId never appears in JSON made from this object.
     */
    @Transient
    var dbId: Long = 0
    var id: String = ""
    var text: String? = null
    /**
     * Stays INVALID until a factory or caller sets a real type.
     */
    var type: Int = SilentTaskType.INVALID
    var originId: String? = null
    var uploading: ArrayList<MediaModel>? = null
    var uploaded: ArrayList<NetMediaModel>? = null
    var desc1: String? = null
    var desc2: String? = null

    fun toEntity(): AsyncTask {
        return AsyncTask(
            dbId = dbId,
            id = id,
            text = text,
            type = type,
            originId = originId,
            uploading = uploading?.toJson(),
            uploaded = uploaded?.toJson(),
            desc1 = desc1,
            desc2 = desc2
        )
    }
}
