/*
 * Request data holding a receiver and a read list, which Gson writes under the key "readed".
 */
package com.velrito.witty.net.websocket.model

import com.google.gson.annotations.SerializedName
import com.velrito.witty.net.websocket.core.WSRequestData

data class WSReceiveData(
        var receiver: String,
        @SerializedName("readed")
        var read: List<String>
) : WSRequestData()
