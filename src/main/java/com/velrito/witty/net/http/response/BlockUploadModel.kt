/*
 * Server reply for one block of a chunked upload; isSuccess checks it against the upload task's
 * block count.
 */
package com.velrito.witty.net.http.response

import com.velrito.witty.model.media.UploadModel

/**
 * 分块上传时，每次分段上传的返回
 */
class BlockUploadModel {
    var idx = 0
    var blockName = ""

    /**
     * 分块上传时，带上索引和每次服务器返回的分片名称
     * 这两项只要有一项是初始值，则说明上传失败
     */
    fun isSuccess(task: UploadModel) =
        idx in 0 until task.blockCount && blockName.isNotEmpty()
}
