/*
 * Exercises the relatives screen as the seed mother. One test checks the parent slots and invites
 * a new phone through Invite2Activity. The other has a grandpa join, removes him from a swiped row
 * and confirms the removal through the backend. Both build RelativeActivity after signIn and wait
 * with MeTest's await and until, which run the main looper.
 */
package com.velrito.witty.view.me

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.swipeOpen
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RelativeActivityTest : MeTest() {

    @Test
    fun aParentSeesTheFamilyAndInvitesARelativeByPhone() {
        signIn()
        val relative = Robolectric.buildActivity(RelativeActivity::class.java).setup().get()
        // A runnable posted to the decor view completes the await only after the work queued ahead
        // of it on the main looper has run, so the checks below see the screen after that work.
        await<Boolean> { d -> relative.window.decorView.post { d.complete(true) } }
        // the seed family has both parents: their slots show them, the grid offers the other roles
        assertEquals("妈妈", relative.findViewById<TextView>(R.id.tv_name_mother).text.toString())
        assertEquals("爸爸", relative.findViewById<TextView>(R.id.tv_name_father).text.toString())
        val grid = relative.findViewById<RecyclerView>(R.id.invite_list)
        // The first cell of the invite grid starts Invite2Activity, whose intent is taken from the
        // shadow application.
        grid.getChildAt(0).findViewById<View>(R.id.tv_invite).performClick()
        val intent = until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        val invite = Robolectric.buildActivity(Invite2Activity::class.java, intent).setup().get()
        invite.findViewById<EditText>(R.id.ev_phone).setText("13800000009")
        invite.findViewById<View>(R.id.btn_phone_invite).performClick()
        // Success is a showing dialog whose message is 恭喜您邀请成功. lastOrNull picks the newest such
        // dialog, and a null result keeps until waiting.
        until {
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.message)?.text == "恭喜您邀请成功" }
        }
    }

    @Test
    fun aParentSwipesARelativesRowOpenAndRemovesThem() {
        aGrandpaJoins()
        // aGrandpaJoins leaves the grandpa signed in, so he logs out before the mother signs in
        // again.
        assertTrue(await { d -> accountManager.logout(GlobalScope) { ok, _ -> d.complete(ok) } })
        signIn()
        val relative = Robolectric.buildActivity(RelativeActivity::class.java).setup().get()
        val list = relative.findViewById<RecyclerView>(R.id.relative_list)
        // Waits until row 0 is bound, because swipeOpen needs its view holder.
        until { list.findViewHolderForAdapterPosition(0) }
        swipeOpen(list, 0).findViewById<View>(R.id.iv_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        // The only row was the grandpa's. takeIf turns false into null, so until polls until the
        // adapter is empty.
        until { (list.adapter!!.itemCount == 0).takeIf { it } }
        // The family is refreshed from the backend so the check reads the kept members rather than
        // the state held before the removal.
        await<Boolean> { d -> familyManager.refreshCurrentFamily(GlobalScope) { ok, _ -> d.complete(ok) } }
        assertTrue(familyManager.currentFamily!!.members.none { it.roleName == "爷爷" })
    }
}
