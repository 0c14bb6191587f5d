/*
 * Device description whose type and source default to fixed strings unless given.
 */
package com.velrito.witty.net.http.request

data class DeviceInfo(val device: String?,  val type: String = "android",  val source: String = "com.velrito.witty")
