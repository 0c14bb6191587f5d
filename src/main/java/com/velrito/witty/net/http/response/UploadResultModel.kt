/*
 * Upload response that wraps the raw result and reads downloadUrl through from it.
 */
package com.velrito.witty.net.http.response

import com.google.gson.Gson

class UploadResultModel {
    var original: UploadResult? = null

    /**
     * Null whenever original is null.
     */
    val downloadUrl: String?
        get() = original?.downloadUrl

    companion object {
        /**
         * 根据下载地址生成模拟的上传结果响应JSON
         */
        fun createResultFromUrl(url: String): String =
            ApiResponse<UploadResultModel>().apply {
                // Status 200 marks the built reply as successful.
                status = 200
                data = UploadResultModel().apply {
                    original = UploadResult().apply { downloadUrl = url }
                }
            }.run {
                // A new Gson instance serialises the whole envelope, including the status and the
                // nested original.downloadUrl.
                Gson().toJson(this)
            }
    }
}
