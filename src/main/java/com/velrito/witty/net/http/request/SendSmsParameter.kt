/*
 * Holds the single user string for an SMS-sending request.
 */
package com.velrito.witty.net.http.request

data class SendSmsParameter(var user: String) {
}
