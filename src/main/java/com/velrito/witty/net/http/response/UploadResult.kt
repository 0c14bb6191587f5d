/*
 * Result of an upload: only the downloadUrl the server returns.
 */
package com.velrito.witty.net.http.response

/**
 * 上传合并后的文件信息
 */
class UploadResult {
    var downloadUrl: String? = null
}
