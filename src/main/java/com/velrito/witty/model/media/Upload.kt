/*
 * Stored row form of an upload, with the per-block results held as one JSON string; toModel turns
 * it into an UploadModel, and UploadModel.toEntity turns it back.
 */
package com.velrito.witty.model.media

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson

data class Upload(
        var dbId: Long = 0,
        var userId: String,
        var uuid: String,
        var path: String,
        var ext: String,
        var digest: String,
        var uploadServer: String,
        var blockCount: Int,
        var currentBlock: Int = -1,
        var url: String,
        var fileLength: Long,
        var blockSize: Int,
        var successBlocks: String
) {
    fun toModel(): UploadModel {
        // A null parse result gives an empty list, which isAllBlockSuccess treats as not finished.
        val blocks = successBlocks.fromJson(object : TypeToken<ArrayList<String>>() {}) ?: arrayListOf()
        return UploadModel(dbId, userId, uuid, path, ext, digest, uploadServer, blockCount,
                currentBlock, url, fileLength, blockSize, blocks)
    }
}
