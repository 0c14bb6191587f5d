/*
 * Routes an in-app link string to a screen, or to a web view for any other address. handleSchema
 * accepts only the two app schemes and passes those to parseSchema, which uses parseParams to
 * split the link into scheme, order and decoded query parameters. The order then picks the
 * destination. A childId that differs from the current child first asks the user to switch child,
 * and after a successful switch the same link is handled again. Network-backed orders fetch
 * through ApiHelper on GlobalScope and finish on the main dispatcher, while timetable and works
 * orders post a sticky EventBus event before opening MainActivity.
 */
package com.velrito.witty.manager.other

import android.content.Context
import android.net.Uri

import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.family.isParent
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCourse
import com.velrito.witty.net.http.getCoursePackage
import com.velrito.witty.net.http.getMoment
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.me.RelativeActivity
import com.velrito.witty.view.me.coupon.CouponActivity
import com.velrito.witty.view.me.invitaion.InviteRewardActivity
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.view.curriculum.CourseDetailActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

object LinkHandler {
    fun handleSchema(context: Context, schema: String) {
        // The test is a plain prefix match, so any other string, including ordinary http links, is
        // opened unchanged in the web view.
        if (!schema.startsWith("witty://") && !schema.startsWith("common-witty://")) {
            WebViewActivity.launch(context, schema)
            return
        }
        // parseSchema returns null when it cannot find a scheme and an order, and such a link does
        // nothing.
        parseSchema(schema)?.also { model ->
            val childId = model.parameters?.get("childId")
            // An empty or absent childId skips this block. A childId naming a child that findChild
            // cannot resolve still reaches the return below, so the link is dropped without a
            // dialog.
            if (!childId.isNullOrEmpty() && childId != familyManager.currentChild?.id) {
                val child = familyManager.findChild(childId)
                val childInfo = child?.childInfo
                if (child != null && childInfo != null) {
                    CustomDialog(context)
                        .setTitle("提示")
                        .setMessage("是否切换到\n宝贝${childInfo.name}")
                        .setConfirmListener("确定") {
                            // Only BaseActivity contexts get a loading indicator; any other
                            // Context type proceeds with no visual feedback.
                            if (context is BaseActivity) context.showLoading()
                            familyManager.switchChild(GlobalScope, child) { ok, msg ->
                                if (context is BaseActivity) context.dismissLoading()
                                if (ok) {
                                    // The link is handled again under the new child. If the
                                    // current child still differed from childId, the dialog would
                                    // simply be offered again.
                                    handleSchema(context, schema)
                                    context.toast("切换成功")
                                } else {
                                    context.toast(msg ?: "切换失败")
                                }
                            }
                        }
                        .setCancelListener("取消")
                        .show()
                }
                return
            }
            when (model.order) {
                "course", "coursera" -> {
                    val name = model.parameters?.get("name")
                    val remark = model.parameters?.get("remark")
                    // Both values are required. If either is missing, the link is silently ignored
                    // and no request or toast happens.
                    if (!name.isNullOrEmpty() && !remark.isNullOrEmpty()) {
                        if (context is BaseActivity) context.showLoading()
                        ApiHelper.INSTANCE.getCourse(GlobalScope, name, remark) { r ->
                            withContext(Dispatchers.Main) {
                                if (context is BaseActivity) context.dismissLoading()
                                val value = r.success
                                if (value != null) {
                                    CourseDetailActivity.launchForCourse(context, value)
                                } else {
                                    context.toast(r.failure?.localizedDescription ?: "获取课程失败")
                                }
                            }
                        }
                    }
                }
                "package" -> {
                    val id = model.parameters?.get("id")
                    if (!id.isNullOrEmpty()) {
                        if (context is BaseActivity) context.showLoading()
                        ApiHelper.INSTANCE.getCoursePackage(GlobalScope, id) { r ->
                            withContext(Dispatchers.Main) {
                                if (context is BaseActivity) context.dismissLoading()
                                val value = r.success
                                if (value != null) {
                                    CourseDetailActivity.launchForPackage(context, value)
                                } else {
                                    context.toast(r.failure?.localizedDescription ?: "获取套餐包失败")
                                }
                            }
                        }
                    }
                }
                "moment" -> {
                    val id = model.parameters?.get("id")
                    val originId = model.parameters?.get("originId")
                    val commentId = model.parameters?.get("commentId")
                    if (!id.isNullOrEmpty()) {
                        if (context is BaseActivity) context.showLoading()
                        ApiHelper.INSTANCE.getMoment(GlobalScope, id) { r ->
                            withContext(Dispatchers.Main) {
                                if (context is BaseActivity) context.dismissLoading()
                                val value = r.success
                                if (value != null) {
                                    // originId takes priority over commentId. The commentId value
                                    // itself is never passed on; it only selects the launch that
                                    // takes true.
                                    if (!originId.isNullOrEmpty()) {
                                        MomentDetailsActivity.launch(context, value, false, originId)
                                    } else if (!commentId.isNullOrEmpty()) {
                                        MomentDetailsActivity.launch(context, value, true)
                                    } else {
                                        MomentDetailsActivity.launch(context, value)
                                    }
                                } else {
                                    context.toast(r.failure?.localizedDescription ?: "获取作品失败")
                                }
                            }
                        }
                    }
                }
                "family" -> {
                    val id = model.parameters?.get("id")
                    // If the link has no id and there is no current family, both sides are null
                    // and match. isParent is then evaluated on null, and "== true" turns that into
                    // false, so nothing opens.
                    if (id == familyManager.currentFamily?.id) {
                        // RelativeActivity opens only when the link points at the current family
                        // and the signed-in user counts as a parent in it.
                        if (familyManager.currentFamily?.isParent(familyManager.id) == true) {
                            RelativeActivity.launch(context)
                        }
                    }
                }
                "mall" -> {
                    // With no signed-in account, the id becomes an empty string, which fills the
                    // user slot of the mall address.
                    val id = accountManager.currentAccount?.id.orEmpty()
                    val mallSchema = String.format("https://shop.example/static/vue-mall/#/?user=%s", id)
                    WebViewActivity.launch(context, mallSchema)
                }
                "coupon" -> {
                    CouponActivity.launch(context)
                }
                "recharge" -> {
                }
                "pyramid" -> {
                    InviteRewardActivity.launch(context)
                }
                "timetable/audit" -> {
                    // The event is posted sticky before the launch, so it is still held for a
                    // subscriber that registers after MainActivity starts.
                    EventBus.getDefault().postSticky(Event("event_go_to_curriculum", 1))
                    MainActivity.launch(context)
                }
                "timetable/homework" -> {
                    EventBus.getDefault().postSticky(Event("event_go_to_curriculum", 2))
                    MainActivity.launch(context)
                }
                "timetable/course" -> {
                    EventBus.getDefault().postSticky(Event("event_go_to_curriculum", 0))
                    MainActivity.launch(context)
                }
                "works/baby" -> {
                    EventBus.getDefault().postSticky(Event("event_go_to_moment", 1))
                    MainActivity.launch(context)
                }
            }
        }
    }

    private fun parseSchema(schema: String): SchemaModel? {
        val schemeEnd = schema.indexOf(":")
        if (schemeEnd < 0) return null
        val scheme = schema.substring(0, schemeEnd)
        val queryStart = schema.indexOf("?")
        // Only "://" is stripped, so path-like orders such as "timetable/audit" keep their slash.
        // Without a '?' after the ':', the rest of the string is used as the order.
        val order = if (queryStart > schemeEnd) schema.substring(schemeEnd, queryStart).replace("://", "")
        else schema.substring(schemeEnd).replace("://", "")
        val parameters = parseParams(schema)
        if (scheme.isNotEmpty() && order.isNotEmpty()) return SchemaModel(scheme, order, parameters)
        return null
    }

    private fun parseParams(string: String): Map<String, String>? {
        val idx = string.indexOf("?")
        if (idx > 0 && idx + 1 < string.length) {
            val paramsStr = string.substring(idx + 1)
            val list = paramsStr.split("&")
            if (list.isNotEmpty()) {
                val map = hashMapOf<String, String>()
                list.forEach { str ->
                    val pair = str.split("=")
                    val k = pair[0]
                    // Only values are URI-decoded, and keys are used as written. A repeated key
                    // keeps its last value, because later entries overwrite earlier ones.
                    val v = Uri.decode(pair.getOrElse(1) { "" })
                    map[k] = v
                }
                return map
            }
        }
        return null
    }
}
