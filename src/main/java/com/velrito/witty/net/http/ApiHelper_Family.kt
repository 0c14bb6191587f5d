/*
 * Declares extension functions that give ApiHelper one call per family-related operation: creating
 * and loading families, managing children, managers and members, the avatar, and invitations. Each
 * function turns its arguments into a request body, either a typed parameter object or a small
 * string-keyed map. It calls the matching service method right away and hands the result, together
 * with the caller's scope and completion, to ApiHelper's request. The completion is suspend and
 * receives an ApiResult typed to the model that operation returns.
 */
package com.velrito.witty.net.http

import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.http.request.AddChildParameter
import com.velrito.witty.net.http.request.CreateFamilyParameter
import com.velrito.witty.net.http.request.InviteParameter
import com.velrito.witty.net.http.request.ReplyInviteParameter
import com.velrito.witty.net.http.request.SwitchChildParameter
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.CreateFamilyResultModel

import kotlinx.coroutines.CoroutineScope

fun ApiHelper.createFamily(
    scope: CoroutineScope,
    parameter: CreateFamilyParameter,
    completion: suspend (ApiResult<CreateFamilyResultModel>) -> Unit
) = request(
    scope, service.createFamily(parameter), completion
)

fun ApiHelper.getFamily(
    scope: CoroutineScope,
    familyId: String,
    completion: suspend (ApiResult<FamilyModel>) -> Unit
) {
    // The single id goes into a one-entry map under the key "familyId", the same key the other
    // map-based calls in this file use for the family.
    request(
        scope, service.getFamily(hashMapOf<String, Any>("familyId" to familyId)), completion
    )
}

fun ApiHelper.getAllFamilies(
    scope: CoroutineScope,
    completion: suspend (ApiResult<List<FamilyModel>>) -> Unit
) = request(
    scope, service.getAllFamilies(), completion
)

fun ApiHelper.addChild(
    scope: CoroutineScope,
    parameter: AddChildParameter,
    completion: suspend (ApiResult<FamilyModel>) -> Unit
) = request(
    scope, service.addChild(parameter), completion
)

fun ApiHelper.switchChild(
    scope: CoroutineScope,
    familyId: String,
    childId: String,
    completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    // Unlike the map-based calls, this builds a typed parameter, so the ids keep the familyId,
    // childId order of SwitchChildParameter's constructor.
    val parameter = SwitchChildParameter(familyId, childId)
    request(
        scope, service.switchChild(parameter), completion
    )
}

fun ApiHelper.updateAvatar(
    scope: CoroutineScope,
    url: String,
    completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    request(
        scope, service.updateAvatar(hashMapOf<String, Any>("url" to url)), completion
    )
}

fun ApiHelper.adornAvatar(
    scope: CoroutineScope,
    frameId: String,
    completion: suspend (ApiResult<BlankModel>) -> Unit
) {
    // The frameId argument is sent under the key "widgetId", so the map key and the Kotlin
    // parameter name differ.
    request(
        scope, service.adornAvatar(hashMapOf<String, Any>("widgetId" to frameId)), completion
    )
}


fun ApiHelper.addManager(
    scope: CoroutineScope,
    familyId: String,
    target: String,
    completion: suspend (ApiResult<FamilyModel>) -> Unit
) {
    // addManager and deleteManager build identical two-entry maps; only the service method called
    // differs.
    val data = hashMapOf<String, Any>(
        "familyId" to familyId, "target" to target
    )
    request(
        scope, service.addManager(data), completion
    )
}

fun ApiHelper.deleteManager(
    scope: CoroutineScope,
    familyId: String,
    target: String,
    completion: suspend (ApiResult<FamilyModel>) -> Unit
) {
    val data = hashMapOf<String, Any>(
        "familyId" to familyId, "target" to target
    )
    request(
        scope, service.deleteManager(data), completion
    )
}

fun ApiHelper.deleteMember(
    scope: CoroutineScope,
    familyId: String,
    member: String,
    completion: suspend (ApiResult<FamilyModel>) -> Unit
) {
    // The removed member's id goes under the key "member", while the manager calls use "target"
    // for the affected user.
    val data = hashMapOf<String, Any>(
        "familyId" to familyId, "member" to member
    )
    request(
        scope, service.deleteMember(data), completion
    )
}

fun ApiHelper.quitFamily(
    scope: CoroutineScope,
    familyId: String,
    completion: suspend (ApiResult<FamilyModel>) -> Unit
) {
    request(
        scope, service.quitFamily(hashMapOf<String, Any>("familyId" to familyId)), completion
    )
}

fun ApiHelper.invite(
    scope: CoroutineScope,
    familyId: String,
    sender: String,
    roleType: Int,
    roleName: String,
    target: String,
    completion: suspend (ApiResult<InviteModel>) -> Unit
) {
    // The arguments are passed by position in target, familyId, sender, roleName, roleType order,
    // which is not the order of this function's parameters. Reordering either side silently swaps
    // the values.
    val parameter = InviteParameter(
        target,
        familyId,
        sender,
        roleName,
        roleType
    )
    request(
        scope, service.invite(parameter), completion
    )
}

fun ApiHelper.replyInvite(
    scope: CoroutineScope,
    invite: InviteModel,
    action: Int,
    completion: suspend (ApiResult<FamilyModel>) -> Unit
) {
    // Only the invite's id and the action code are sent; the rest of the InviteModel is not read.
    val parameter = ReplyInviteParameter(
        invite.id,
        action
    )
    request(
        scope, service.replyInvite(parameter), completion
    )
}
