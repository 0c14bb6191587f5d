package com.velrito.witty.common

/**
 * Event Bus 对象
 */
data class Event constructor(
    val action: String,
    val obj1: Any? = null,
    val obj2: Any? = null,
    val obj3: Any? = null,
    val obj4: Any? = null
)
