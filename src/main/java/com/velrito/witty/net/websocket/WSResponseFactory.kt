/*
 * Builds WSResponse objects in two ways: locally, for a request that failed with a numeric code,
 * or by parsing a raw JSON string from the socket. The local path copies the request's id and uri
 * so the caller can match the reply to its request.
 */
package com.velrito.witty.net.websocket

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.net.websocket.core.WSRequest
import com.velrito.witty.net.websocket.core.WSResponse
import com.velrito.witty.net.websocket.core.WSResponseHeader

object WSResponseFactory {

    fun createResponse(request: WSRequest, code: Int): WSResponse {
        val header = WSResponseHeader()
        header.id = request.header.id
        header.uri = request.header.uri
        header.type = 1
        header.code = code
        // Only 998 and 999 get a message; any other code leaves error null.
        header.error = when (code) {
            998 -> "JSON解析失败"
            999 -> "请求超时"
            else -> null
        }

        val response = WSResponse()
        response.header = header

        return response
    }

    fun createResponse(data: String): WSResponse? {
        try {
            val parser = JsonParser().parse(data)
            val jsonObject = parser.asJsonObject

            // The header comes from the "response" key; if it is missing, or any parse step
            // throws, null is returned.
            val header = jsonObject?.getAsJsonObject()?.get("response")?.fromJson<WSResponseHeader>(WSResponseHeader::class.java)
            if (header != null) {
                val response = WSResponse()
                response.header = header

                // Only non-zero types carry a data list of strings; type 0 responses leave data
                // unset.
                if (header.type != 0) {
                    response.data = jsonObject.getAsJsonObject().get("data")?.fromJson(object: TypeToken<ArrayList<String>>(){})
                }
                return response
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

}
