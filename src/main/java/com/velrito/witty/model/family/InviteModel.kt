/*
 * Gson model of a family invitation with sender, receiver, target family and the offered role.
 */
package com.velrito.witty.model.family

import com.google.gson.annotations.SerializedName

class InviteModel {

    var createdTime: Long = 0

    var status: Int = 0

    @SerializedName("_id")
    var id: String = ""

    var senderName: String = ""


    var originator: String = ""

    var acceptor: String = ""

    var familyId: String = ""

    /**
     * The offered role comes from the JSON "memberInfo" object.
     */
    @SerializedName("memberInfo")
    var role: InviteRole = InviteRole(0, "")

    data class InviteRole(
        @SerializedName("memberRoleType") val type: Int,
        @SerializedName("memberRoleName") val name: String
    )

    /**
     * Status codes; status starts at 0, the UNHANDLE value.
     */
    object Status {
        const val UNHANDLE = 0
        const val REFUSED = 1
        const val ACCEPTED = 2
    }
}
