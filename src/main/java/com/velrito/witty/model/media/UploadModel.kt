/*
 * Tracks a file uploaded in fixed-size blocks, with one slot per block in successBlocks that stays
 * empty until that block succeeds. The file constructor sizes the blocks and gives each one an
 * empty slot. reset clears progress and the url, isAllBlockSuccess reports completion, and
 * toEntity converts to the stored Upload row, whose toModel rebuilds this class.
 */
package com.velrito.witty.model.media

import com.velrito.witty.common.ext.getDigest
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.account.accountManager
import java.io.File
import java.util.UUID

class UploadModel {

    var userId: String = ""
    var uuid: String = ""
    var path: String = ""
    var ext: String = ""
    var digest: String = ""
    var uploadServer: String = ""
    var currentBlock: Int = -1
    var url: String = ""

    /**
     * Gson skips transient fields, so the database id is left out of JSON made from this object.
     */
    @Transient var dbId: Long = 0
    var blockCount: Int = 0
    var fileLength: Long = 0
    var blockSize: Int = 0
    var successBlocks: ArrayList<String> = ArrayList<String>()

    constructor(dbId: Long, userId: String, uuid: String, path: String, ext: String
                , digest: String, uploadServer: String, blockCount: Int
                , currentBlock: Int, url: String, fileLength: Long
                , blockSize: Int, successBlocks: ArrayList<String>) {
        this.dbId = dbId
        this.userId = userId
        this.uuid = uuid
        this.path = path
        this.ext = ext
        this.digest = digest
        this.uploadServer = uploadServer
        this.blockCount = blockCount
        this.currentBlock = currentBlock
        this.url = url
        this.fileLength = fileLength
        this.blockSize = blockSize
        this.successBlocks = successBlocks
    }

    constructor(file: File, blockSize: Int) {
        this.path = file.absolutePath
        // Takes the text after the last dot in the file name. A name with no dot, or one ending
        // in '.', gets an empty extension.
        this.ext = if (file.name.contains(".") && file.name.last() != '.') file.name.substring(file.name.lastIndexOf(".") + 1) else ""
        this.uuid = UUID.randomUUID().toString()
        this.digest = file.getDigest() ?: ""
        // Rounds up so a partial last block counts; for example, 10000 bytes with blockSize 4096
        // gives 2.44, so 3 blocks, while an empty file gives 0.
        this.blockCount = Math.ceil(file.length().toDouble() / blockSize).toInt()
        this.fileLength = file.length()
        this.blockSize = blockSize
        this.successBlocks = ArrayList()
        val user = accountManager.currentAccount
        // With no current account, a fixed fallback id is used.
        this.userId = user?.id ?: "19999999999"

        // One empty string per block marks it as not yet uploaded.
        for (i in 0 until blockCount) this.successBlocks.add("")
    }

    fun reset() {
        currentBlock = -1
        url = ""
        // The argument only sets capacity, so the list starts empty and the loop below fills it.
        successBlocks = ArrayList(blockCount)
        for (i in 0 until blockCount) this.successBlocks.add("")
    }

    val isAllBlockSuccess: Boolean
        get() {
            // An empty list, as with a zero-length file, counts as not finished rather than
            // vacuously done.
            if (successBlocks.size == 0) return false
            return successBlocks.all { it.isNotEmpty() }
        }

    fun toEntity(): Upload {
        return Upload(dbId, userId, uuid, path, ext, digest, uploadServer, blockCount, currentBlock, url, fileLength, blockSize, successBlocks.toJson())
    }

    override fun toString(): String {
        return "UploadModel(dbId=$dbId, userId='$userId', uuid='$uuid', path='$path', ext='$ext', digest='$digest', uploadServer='$uploadServer', blockCount=$blockCount, currentBlock=$currentBlock, url='$url', fileLength=$fileLength, blockSize=$blockSize, successBlocks=$successBlocks)"
    }

}
