/*
 * Carries one string id as the only field of a request parameter.
 */
package com.velrito.witty.net.http.request

data class IDParameter(var id: String)
