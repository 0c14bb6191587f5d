/*
 * Family creation parameters with creator and one child; Gson serializes roleType and roleName as
 * creatorRoleType and creatorRoleName.
 */
package com.velrito.witty.net.http.request

import com.google.gson.annotations.SerializedName

data class CreateFamilyParameter(
    val creator: String,
    @SerializedName("creatorRoleType")
    val roleType: Int,
    @SerializedName("creatorRoleName")
    val roleName: String,
    val child: ChildParameter
)
