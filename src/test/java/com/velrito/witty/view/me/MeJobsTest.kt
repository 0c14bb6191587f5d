/*
 * Robolectric tests that drive account, family, course, complaint, invite and settings calls
 * against the test backend, then check what the backend keeps or which screen they lead to. Each
 * test starts with signIn from MeTest. It then either calls a manager or ApiHelper directly, or
 * builds an activity, taps its views and polls with until. For a direct call, the callback is
 * wrapped in await, which runs the main looper until the callback completes the deferred. The
 * sign-out run after each test, inherited from MeTest, ends any session still open, so a test may
 * finish signed in.
 */
package com.velrito.witty.view.me

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.updateAccount
import com.velrito.witty.model.course.isCollected
import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.changePhone
import com.velrito.witty.net.http.collectCourse
import com.velrito.witty.net.http.complaintTeach
import com.velrito.witty.net.http.feedback
import com.velrito.witty.net.http.getCollectedCourses
import com.velrito.witty.net.http.getSpreadCredits
import com.velrito.witty.net.http.getSpreadInvites
import com.velrito.witty.net.http.getTeachComplaints
import com.velrito.witty.net.http.request.FeedbackParameter
import com.velrito.witty.net.http.sendChangePhoneCode
import com.velrito.witty.net.http.uncollectCourse
import com.velrito.witty.swipeOpen
import com.velrito.witty.view.child.ChildActivity
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeJobsTest : MeTest() {

    @Test
    fun theSavedAvatarIsKeptByTheBackend() {
        signIn()
        val info = AccountInfo().apply { name = "小明妈妈"; avatar = "http://upload2.avatars.example/filesystem/new" }
        assertTrue(await { d -> accountManager.updateAccount(GlobalScope, info) { ok, _ -> d.complete(ok) } })
        // settings' logout, then a new sign-in reads the account from the backend
        assertTrue(await { d -> accountManager.logout(GlobalScope) { ok, _ -> d.complete(ok) } })
        signIn()
        // currentAccount is non-null here because signIn asserted a login code of 1. A mismatch
        // means the avatar sent in info did not come back from the backend.
        assertEquals(info.avatar, accountManager.currentAccount!!.info.avatar)
    }

    @Test
    fun aRelativesChildIsUnboundFromItsSwipedRow() {
        // the mother's family has a second child, 果果
        signIn()
        // Right after signIn the current family is the mother's seed family, so the grandpa is
        // invited into a family that holds 小明 and 果果.
        assertTrue(await { d -> familyManager.addChild(GlobalScope, ChildInfo().apply { name = "果果" }, familyManager.currentFamily!!) { ok, _, _ -> d.complete(ok) } })
        // The session is ended mid-test because aGrandpaJoins signs the mother in again itself.
        signOut()
        aGrandpaJoins()
        // the grandpa's own child is the current one, the grandchild's row swipes open
        assertTrue(await { d -> familyManager.createFamily(GlobalScope, 1, ChildInfo().apply { name = "小刚" }) { ok, _, _ -> d.complete(ok) } })
        val activity = Robolectric.buildActivity(SwitchChildActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // indexOfFirst gives -1 while 小明 is missing, and findViewHolderForAdapterPosition gives
        // null while the row is unbound. Either case makes takeIf return null, so until keeps
        // polling. The result is the row's adapter position.
        val row = until { activity.adapter.items.indexOfFirst { it.childInfo?.name == "小明" }.takeIf { it >= 0 && list.findViewHolderForAdapterPosition(it) != null } }
        // swipeOpen slides the row open so its delete button can be reached. Clicking that button
        // unbinds the row's child.
        swipeOpen(list, row).findViewById<View>(R.id.btn_delete).performClick()
        // the family left goes from the open list with both its children
        until { (activity.adapter.items.map { it.childInfo?.name } == listOf("小刚")).takeIf { it } }
    }

    @Test
    fun aManagerSetsTheFourDigitPinAndEntersChildMode() {
        signIn()
        val activity = Robolectric.buildActivity(ToChildActivity::class.java).setup().get()
        // Four taps on the 7 key enter 7777, the value checked against childPassword below.
        repeat(4) { activity.findViewById<View>(R.id.tv_num7).performClick() }
        activity.findViewById<View>(R.id.btn_ok).performClick()
        // nextStartedActivity pops the oldest started intent, so this waits for the first activity
        // the OK button starts.
        val started = until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(ChildActivity::class.java.name, started.component?.className)
        // child mode starts a task of its own, so back can't leave it for the parent's screens
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags keeps any other flags out of the comparison. The assertion
        // passes only when both bits are set, whatever else the intent carries.
        assertEquals(newTask, started.flags and newTask)
        assertEquals("7777", accountManager.childPassword)
    }

    @Test
    fun aCollectedCourseIsListedUntilDeleted() {
        signIn()
        // The answer carries the new collection's id. success!! fails the test at once on an error
        // answer.
        val id = await { d -> ApiHelper.INSTANCE.collectCourse(GlobalScope, "启蒙一阶", "A1") { d.complete(it.success!!.id) } }
        // With one course collected, the first page of up to 10 must hold just that id, and its
        // group must report itself collected.
        val listed = await { d -> ApiHelper.INSTANCE.getCollectedCourses(GlobalScope, 0, true, 10) { d.complete(it.success!!) } }
        assertEquals(listOf(id), listed.map { it.id })
        assertTrue(listed.single().group!!.isCollected())
        // The uncollect result is awaited only for ordering. The empty list checked below is what
        // shows the removal.
        await<Boolean> { d -> ApiHelper.INSTANCE.uncollectCourse(GlobalScope, id) { d.complete(it.isSuccess) } }
        assertTrue(await { d -> ApiHelper.INSTANCE.getCollectedCourses(GlobalScope, 0, true, 10) { d.complete(it.success!!.isEmpty()) } })
    }

    @Test
    fun aTeachingComplaintShowsInTheRecordTab() {
        signIn()
        // The complaint names lesson1, a reason and a list with the single entry 2. The record
        // list must then contain only this complaint.
        await<Boolean> { d -> ApiHelper.INSTANCE.complaintTeach(GlobalScope, "lesson1", "迟到", listOf(2)) { d.complete(it.isSuccess) } }
        val records = await { d -> ApiHelper.INSTANCE.getTeachComplaints(GlobalScope, 0, true, 10) { d.complete(it.success!!) } }
        assertEquals("lesson1", records.single().lessonId)
        // 0 is the status the freshly filed complaint carries in its kept record.
        assertEquals(0, records.single().status)
    }

    @Test
    fun inviteRewardListsComeFromTheKeptRecords() {
        signIn()
        // Neither list is written by the test. The single invite and the single credit of 50 must
        // come from the backend's seed records for the mother.
        val invited = await { d -> ApiHelper.INSTANCE.getSpreadInvites(GlobalScope, 0, true, 10) { d.complete(it.success!!) } }
        val credits = await { d -> ApiHelper.INSTANCE.getSpreadCredits(GlobalScope, 0, true, 10) { d.complete(it.success!!) } }
        assertEquals("13800000011", invited.single().acceptor)
        assertEquals(50, credits.single().num)
    }

    @Test
    fun settingsFeedbackIsKeptAndThePhoneChangesWithBothCodes() {
        signIn()
        val feedback = FeedbackParameter().apply { content = "很好用"; contact = "13800000001" }
        assertTrue(await { d -> ApiHelper.INSTANCE.feedback(GlobalScope, feedback) { d.complete(it.isSuccess) } })
        val old = "13800000001"
        val new = "13800000066"
        // A code is sent to each phone because changePhone takes one code for the old phone and
        // one for the new.
        listOf(old, new).forEach { p -> await<Boolean> { d -> ApiHelper.INSTANCE.sendChangePhoneCode(GlobalScope, p) { d.complete(it.isSuccess) } } }
        // The old phone's code is replaced by x while the new phone's code is right, and the call
        // must fail with code 1006. failure?.code yields null on success, which would fail the
        // assertion.
        val wrong = await { d -> ApiHelper.INSTANCE.changePhone(GlobalScope, old, "x", new, server.smsCode(new)) { d.complete(it.failure?.code) } }
        assertEquals(1006, wrong)
        // With both real codes the call succeeds, and ?: 0 maps its null failure to 0. The new
        // phone's code is still held at this point, even though the failed attempt above already
        // used it.
        val ok = await { d ->
            ApiHelper.INSTANCE.changePhone(GlobalScope, old, server.smsCode(old), new, server.smsCode(new)) { d.complete(it.failure?.code ?: 0) }
        }
        assertEquals(0, ok)
        // Once the change has succeeded, the server holds no code for the new phone.
        assertNull(server.smsCode(new))
    }
}
