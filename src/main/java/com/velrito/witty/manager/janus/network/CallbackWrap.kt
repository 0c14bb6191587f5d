package com.velrito.witty.manager.janus.network

/**
 *
 * JanusRequestProvider的回调类型
 * @property callback Function1<JanusResult, Unit>
 * @property endTime Long
 */
data class CallbackWrap(
    var callback: (JanusResult) -> Unit,
    var endTime: Long,
)
