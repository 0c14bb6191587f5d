/*
 * Wraps either a JanusResponse or a JanusError as one untyped value, and reads it back through
 * safe casts that give null for the other case.
 */
package com.velrito.witty.manager.janus.network

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson

class JanusResult(val value: Any) {

    companion object {
        fun success(response: JanusResponse) = JanusResult(response)
        fun failure(error: JanusError) = JanusResult(error)
    }

    fun getSuccess(): JanusResponse? = value as? JanusResponse
    val failure: JanusError? get() = value as? JanusError

    fun isSuccess(): Boolean {
        // Returns true only when the response's janus field equals "success".
        return getSuccess()?.janus == "success"
    }

    inline fun <reified T> data(): T? {
        // Turns the data map into JSON text and parses that into T. Gives null when value is an
        // error, data is null, or either conversion yields null.
        return (value as? JanusResponse)?.data?.let { toJson(it)?.let { json ->
            fromJson(json, T::class.java)
        } }
    }
}
