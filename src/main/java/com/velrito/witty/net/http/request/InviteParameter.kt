/*
 * Holds the invitee, the family id, the sender's name and the member role name and type for an
 * invite request.
 */
package com.velrito.witty.net.http.request

data class InviteParameter(
    val inviteUser: String,
    val familyId: String,
    val senderName: String,
    val memberRoleName: String,
    val memberRoleType: Int
)
