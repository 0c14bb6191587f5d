/*
 * Drives child mode against the seeded backend. Before each test the seeded mother signs in, her
 * account is switched to child mode on the backend, and PIN 1234 is set locally. The tests then
 * page through lessons, spend fish on goods, read medals and ranks, tap a lesson on the path
 * screen and leave child mode through the PIN screen. Calls go through ApiHelper and the account
 * managers with callbacks that complete a CompletableDeferred. This await runs the main looper
 * through until instead of blocking, because the answers come back through that looper.
 */
package com.velrito.witty.view.child

import com.velrito.witty.signIn
import com.velrito.witty.until
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.fillChildAvatarFrame
import com.velrito.witty.net.http.fillChildMedal
import com.velrito.witty.net.http.getFinishedLessons
import com.velrito.witty.net.http.getFishRecords
import com.velrito.witty.net.http.getWaitingLessons
import com.velrito.witty.net.http.sendLoginCode
import com.velrito.witty.net.http.switchChildMode
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.child.catNest.ToParentActivity
import com.velrito.witty.view.child.device_test.ChildDeviceTestActivity
import com.velrito.witty.widget.WittyNumberKeyboardChild
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChildModeTest : BackendTest() {

    /** Runs the main looper until the value is there (network answers come back through it). */
    private fun <T> await(start: (CompletableDeferred<T>) -> Unit): T {
        val done = CompletableDeferred<T>()
        start(done)
        until { done.isCompleted }
        // until returns only once isCompleted holds, so getCompleted has a value to give rather
        // than throwing.
        return done.getCompleted()
    }

    /** The seeded family's mother, in child mode with PIN 1234 for 小明, the seeded child. */
    @Before
    fun setUpChild() {
        signIn(server, "13800000001")
        // Child-side calls in the tests need the account switched to child mode on the backend
        // first.
        assertTrue(await<Boolean> { d -> ApiHelper.INSTANCE.switchChildMode(GlobalScope) { d.complete(it.isSuccess) } })
        // Set on the phone only; the PIN screen compares typed digits against this value.
        accountManager.childPassword = "1234"
    }

    @Test
    fun aChildOfANewFamilyHasNoneOfTheSeededChildsLessons() {
        val phone = "13800000088"
        accountManager.releaseCurrentAccount()
        await<Boolean> { d -> ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { d.complete(it.isSuccess) } }
        await<Int> { d -> accountManager.login(GlobalScope, phone, server.smsCode(phone), null) { c, _, _, _ -> d.complete(c) } }
        assertTrue(await { d -> accountManager.register(GlobalScope, phone, AccountInfo().apply { name = "爸爸" }) { ok, _, _ -> d.complete(ok) } })
        assertTrue(await { d -> familyManager.createFamily(GlobalScope, 1, ChildInfo().apply { name = "乐乐" }) { ok, _, _ -> d.complete(ok) } })
        // The new family's account is put into child mode the same way the seeded one is in
        // setUpChild.
        assertTrue(await<Boolean> { d -> ApiHelper.INSTANCE.switchChildMode(GlobalScope) { d.complete(it.isSuccess) } })
        val waiting = await<List<com.velrito.witty.model.course.LessonModel>?> { d ->
            ApiHelper.INSTANCE.getWaitingLessons(GlobalScope, 0L, true, 10) { d.complete(it.success) } }!!
        // No waiting lessons for the new child shows the list belongs to each family and is not
        // taken from the seeded one.
        assertEquals(0, waiting.size)
    }

    @Test
    fun tappingTheOpenLessonOnThePathStartsTheDeviceTest() {
        val activity = Robolectric.buildActivity(ChildActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The path is filled from the network, so the looper runs until all four seeded lessons
        // are in the adapter.
        until { (list.adapter?.itemCount ?: 0) == 4 }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseQuickAdapter<com.velrito.witty.model.course.LessonModel, *>
        val open = adapter.data.indexOfFirst { it.name == "三字经" }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Granted beforehand so that no runtime permission prompt stands between the tap and the
        // start of the device test.
        app.grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The item-click listener is called directly with the position found above; the View
        // passed is a fresh one and not a row of the list.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, View(activity), open)
        until { app.peekNextStartedActivity() != null }
        assertEquals(ChildDeviceTestActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun finishedAndWaitingLessonsPageByTime() {
        // The first page starts from 0L with true and holds one item, the newest finished lesson.
        // Its finishedTime becomes the cursor for the next request, which passes false and gets
        // the older one.
        val finished = await<List<com.velrito.witty.model.course.LessonModel>?> { d ->
            ApiHelper.INSTANCE.getFinishedLessons(GlobalScope, 0L, true, 1) { d.complete(it.success) } }!!
        assertEquals(listOf("自我介绍"), finished.map { it.name })
        val older = await<List<com.velrito.witty.model.course.LessonModel>?> { d ->
            ApiHelper.INSTANCE.getFinishedLessons(GlobalScope, finished[0].finishedTime, false, 10) { d.complete(it.success) } }!!
        assertEquals(listOf("春晓"), older.map { it.name })
        val waiting = await<List<com.velrito.witty.model.course.LessonModel>?> { d ->
            ApiHelper.INSTANCE.getWaitingLessons(GlobalScope, 0L, true, 10) { d.complete(it.success) } }!!
        // Three lessons are still waiting for the seeded child.
        assertEquals(3, waiting.size)
    }

    @Test
    fun fishBuyAFrameToWearButNotBeyondTheirCount() {
        // two finished lessons gave 5 + 3 fish
        assertEquals("小鱼干不够哦", await<String?> { d -> walletManager.exchangeGoods(GlobalScope, "a03", 1) { _, m -> d.complete(m) } })
        // After a03 is refused with the not-enough-fish message, a02 is bought from the same 8
        // fish.
        assertTrue(await { d -> walletManager.exchangeGoods(GlobalScope, "a02", 1) { ok, _ -> d.complete(ok) } })
        val frames = await<List<com.velrito.witty.net.http.response.OwnedGoods<com.velrito.witty.net.http.response.AvatarFrame>>?> { d ->
            ApiHelper.INSTANCE.fillChildAvatarFrame(GlobalScope) { d.complete(it.success) } }!!
        // single() fails unless exactly one frame is owned, so the purchase added one frame and
        // nothing else.
        assertEquals("a02", frames.single().target!!.id)
        assertTrue(await { d -> familyManager.adornAvatar(GlobalScope, frames[0]) { ok, _ -> d.complete(ok) } })
        // Read from familyManager's local child info, so adornAvatar must update the phone's copy
        // and not only the backend.
        assertEquals("a02", familyManager.currentChildInfo!!.frame!!.target!!.id) // the child wears it (已装扮)
        val records = await<List<com.velrito.witty.net.http.response.RecordResult>?> { d ->
            ApiHelper.INSTANCE.getFishRecords(GlobalScope, 0L, true, 10) { d.complete(it.success) } }!!
        // The a02 purchase left exactly one record of type 1, with value 4.
        assertEquals(listOf(1 to 4), records.filter { it.type == 1 }.map { it.type to it.value })
    }

    @Test
    fun anExchangedMedalIsOwnedAndRanked() {
        assertTrue(await { d -> walletManager.exchangeGoods(GlobalScope, "m02", 0) { ok, _ -> d.complete(ok) } })
        val medals = await<com.velrito.witty.net.http.response.ChildMedalResult?> { d ->
            ApiHelper.INSTANCE.fillChildMedal(GlobalScope) { d.complete(it.success) } }!!
        // The exchanged medal is the only owned one.
        assertEquals("m02", medals.ownedMedals.single().target!!.id)
        assertEquals(2, medals.unownedMedals.size)
        // The ranking holds one entry, the seeded child.
        assertEquals("小明", medals.rank.single().child.info.name)
    }

    private fun enter(activity: ToParentActivity, pin: String) {
        val keyboard = activity.findViewById<WittyNumberKeyboardChild>(R.id.number_keyboard)
        // it - '0' turns each digit character into its number, for example '4' - '0' = 4, which is
        // handed to the keyboard's listener as a key press.
        pin.forEach { keyboard.inputChangeListener!!.invoke(it - '0') }
        activity.findViewById<View>(R.id.btn_ok).performClick()
    }

    @Test
    fun aWrongPinIsRefusedAndTheRightOneGoesBackToTheParent() {
        val activity = Robolectric.buildActivity(ToParentActivity::class.java).setup().get()
        enter(activity, "4321")
        // Idled so that the error toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // the app's toast shows its text in a view of its own
        assertEquals("密码错误", ShadowToast.getLatestToast().view!!.findViewById<android.widget.TextView>(R.id.message).text.toString())
        // A wrong PIN leaves the stored PIN unchanged.
        assertEquals("1234", accountManager.childPassword)
        Thread.sleep(350) // taps closer than 300 ms are dropped
        enter(activity, "1234")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The right PIN finishes the screen only after work on the looper, so until runs it until
        // the activity is finishing.
        until { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // Going back to the parent clears the local PIN.
        assertTrue(accountManager.childPassword.isNullOrEmpty())
    }
}
