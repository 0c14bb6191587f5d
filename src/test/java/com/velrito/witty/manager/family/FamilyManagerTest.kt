/*
 * Exercises familyManager against the backend, using MeTest's signIn() and its await helper, which
 * hands each call a deferred for the callback to complete. The first test adds a child, refetches
 * the families, switches to the child, and is refused when a parent tries to unbind it. The second
 * toggles the signed-in user's manager role, is refused removing itself as a member, and sends an
 * invitation that shows up in the invited number's sign-in response.
 */
package com.velrito.witty.manager.family

import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.login
import com.velrito.witty.net.http.sendLoginCode
import com.velrito.witty.view.me.MeTest
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyManagerTest : MeTest() {

    @Test
    fun aParentAddsAChildAndSwitchesToIt() {
        signIn()
        val family = familyManager.currentFamily!!
        val added = await<Boolean> { d ->
            familyManager.addChild(GlobalScope, ChildInfo().apply { name = "小红" }, family) { ok, _, _ -> d.complete(ok) }
        }
        assertTrue(added)
        // The family count is discarded; the fetch is awaited so that the child list read next
        // includes the new child.
        await<Int> { d -> familyManager.getAllFamilies(GlobalScope) { f, _ -> d.complete(f!!.size) } }
        val child = familyManager.allChildren().first { it.childInfo?.name == "小红" }
        assertTrue(await { d -> familyManager.switchChild(GlobalScope, child) { ok, _ -> d.complete(ok) } })
        assertEquals(child.id, familyManager.currentChild!!.id)
        // a parent cannot leave the family
        val quit = await<String?> { d -> familyManager.unbindChild(GlobalScope, child) { _, msg -> d.complete(msg) } }
        assertEquals("父母不能解绑孩子", quit)
    }

    @Test
    fun managersGoOnAndOffAndAnInviteReachesTheInvitedPhonesSignIn() {
        signIn()
        val me = familyManager.id
        val family = familyManager.currentFamily!!
        await<Boolean> { d -> familyManager.deleteManager(GlobalScope, me, family) { ok, _ -> d.complete(ok) } }
        // currentFamily is refreshed before each check, so the assertion reads the server's
        // managers list.
        await<Boolean> { d -> familyManager.refreshCurrentFamily(GlobalScope) { ok, _ -> d.complete(ok) } }
        assertFalse(familyManager.currentFamily!!.managers.contains(me))
        await<Boolean> { d -> familyManager.addManager(GlobalScope, me, family) { ok, _ -> d.complete(ok) } }
        await<Boolean> { d -> familyManager.refreshCurrentFamily(GlobalScope) { ok, _ -> d.complete(ok) } }
        assertTrue(familyManager.currentFamily!!.managers.contains(me))
        // a parent cannot fire herself
        assertFalse(await { d -> familyManager.deleteMember(GlobalScope, me, family) { ok, _ -> d.complete(ok) } })

        val phone = "13800000005"
        val invite = await { d ->
            familyManager.invite(GlobalScope, familyManager.currentChild!!, 3, "爷爷", phone) { _, inv, _ -> d.complete(inv!!) }
        }
        await<Boolean> { d -> ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { d.complete(it.isSuccess) } }
        val invites = await { d ->
            ApiHelper.INSTANCE.login(GlobalScope, phone, server.smsCode(phone), "phone2") { d.complete(it.success!!.invites!!) }
        }
        // Matched by id, so other invitations for the same number do not affect the check.
        assertEquals("爷爷", invites.first { it.id == invite.id }.role.name)
    }
}
