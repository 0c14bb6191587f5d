/*
 * Wraps one byId string as a parameter object.
 */
package com.velrito.witty.net.http.request

data class GetAccountParameter (

    val byId: String

)
