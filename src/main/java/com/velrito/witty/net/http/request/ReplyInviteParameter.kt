/*
 * Holds an invite id and an integer action for replying to an invite.
 */
package com.velrito.witty.net.http.request

data class ReplyInviteParameter(val inviteId:String,val action:Int,) {
}
