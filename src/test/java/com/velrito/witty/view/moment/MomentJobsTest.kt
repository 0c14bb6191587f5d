/*
 * Walks through the moment features as the seeded family manager against the test backend. The
 * steps cover the square's like and details, the child's works with its visitor line, reward and
 * video download, the teacher showcase and search, reporting, commenting and deleting. All steps
 * run inside one test in a fixed order because they read or change the same seeded moment: the
 * like and reward steps wait for counts of 1, the comment step needs the moment, and the deletion
 * must come last. square fetches the moment list through ApiHelper, show hosts a fragment in a
 * bare activity, all finds views by id across a whole tree, and detailsMenu opens a moment's
 * details with its action menu laid out.
 */
package com.velrito.witty.view.moment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.idleUntil
import com.velrito.witty.manager.account.momentManager
import com.velrito.witty.view.dialog.CommentDialog
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getMoments
import com.velrito.witty.signIn
import com.velrito.witty.view.common.ComplaintActivity
import com.velrito.witty.until
import com.velrito.witty.view.moment.fragment.ChildMomentFragment
import com.velrito.witty.view.moment.fragment.MomentSquareFragment
import com.velrito.witty.view.moment.fragment.TeacherMomentFragment
import com.velrito.witty.view.moment.fragment.TeacherMomentListFragment
import com.velrito.witty.view.moment.adapter.SquareMomentAdapter
import com.velrito.witty.widget.TitleBar
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MomentJobsTest : BackendTest() {

    private fun square(): List<MomentModel> {
        // The callback fills page on the main looper, and idleUntil runs the looper until page is
        // non-null. An error answer, whose success is null, therefore keeps the wait going.
        var page: List<MomentModel>? = null
        ApiHelper.INSTANCE.getMoments(GlobalScope, 1, 10) { page = it.success?.data }
        return idleUntil { page }
    }

    /** The views with that id under view, in layout order. */
    private fun View.all(id: Int): List<View> =
        (if (this.id == id) listOf(this) else listOf()) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(id) } } ?: listOf())

    private fun show(fragment: Fragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow runs the transaction at once, so the fragment is already added when show
        // returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    @Test
    fun momentJobs() {
        signIn(server, "13800000001") // the seeded family manager, whose child 小明 has one moment
        theSquareListsLikesAndOpensAMoment()
        theChildsWorksShowTheLastVisitorAndTakeAReward()
        aChildsVideoIsSavedToTheAlbum()
        theTeacherShowcaseAndTheSearchListMoments()
        aMomentIsReported()
        aCommentTypedInTheDialogShowsThere()
        theOwnMomentIsDeletedFromItsDetails()
    }

    private fun theSquareListsLikesAndOpensAMoment() {
        val activity = show(MomentSquareFragment.newInstance())
        // the All page of the pager lists the child's moment under the hot strip
        val cover = idleUntil { activity.window.decorView.all(R.id.containerLike).firstOrNull() }
        cover.performClick()
        // square() is fetched again on every poll, so this waits until the backend counts the
        // like.
        until { square().first().info.likeInfo.count == 1 }
        // Walks up from the like button to the list row, the ancestor whose parent is the
        // RecyclerView, and taps that row's image.
        generateSequence(cover) { it.parent as? View }.first { it.parent is RecyclerView }.findViewById<View>(R.id.image).performClick()
        // The image tap must start MomentDetailsActivity as the next activity started from this
        // host.
        assertEquals(MomentDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun theChildsWorksShowTheLastVisitorAndTakeAReward() {
        val activity = show(ChildMomentFragment.newInstance())
        // takeIf keeps the wait going while the visitor text is still empty.
        val visitor = idleUntil { activity.findViewById<TextView>(R.id.tv_visitor).takeIf { it.text.isNotEmpty() } }
        assertEquals("妈妈刚刚来看过啦", visitor.text.toString())
        val gift = idleUntil { activity.window.decorView.all(R.id.tv_gift_num).firstOrNull() }
        gift.performClick()
        // The gift tap must raise the moment's feedsCount to 1, re-fetched on each poll.
        until { square().first().feedsCount == 1 }
    }

    private fun aChildsVideoIsSavedToTheAlbum() {
        val activity = show(ChildMomentFragment.newInstance())
        // Storage permissions are granted before the download so that the save does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        idleUntil { activity.window.decorView.all(R.id.tv_trans).firstOrNull() }.performClick()
        // tv_trans opens a popup window, and its download entry saves the video. Success is read
        // from the latest toast.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_download).performClick()
        until { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text == "视频成功保存相册" }
    }

    private fun theTeacherShowcaseAndTheSearchListMoments() {
        // the rank pages come from the home answer; the 全部 page lists every teacher's moment
        val teachers = show(TeacherMomentFragment.newInstance())
        // The shown fragment is the first in the activity's manager. Among its child fragments,
        // the wait ends once a TeacherMomentListFragment holds two moments.
        val all = idleUntil { teachers.supportFragmentManager.fragments.first().childFragmentManager.fragments.filterIsInstance<TeacherMomentListFragment>().firstOrNull()?.takeIf { it.adapter.data.size == 2 } }
        assertEquals(setOf("今天的口语课很开心", "Let's read together"), all.adapter.data.map { it.text }.toSet())
        // The search screen is put in child-search mode through its extra_type extra.
        val search = Robolectric.buildActivity(MomentSearchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MomentSearchActivity::class.java)
            .putExtra("extra_type", MomentSearchActivity.SearchType.SEARCH_CHILD)).setup().get()
        val field = search.findViewById<android.widget.EditText>(R.id.edit).apply { setText("小明") }
        // onEditorAction with the search action acts like the keyboard's search key for the typed
        // name.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Passes once the result list has at least one moment and the first one is the seeded
        // child moment.
        until { list.adapter!!.itemCount >= 1 && (list.adapter as SquareMomentAdapter).data.firstOrNull()?.text == "小明的第一次演讲" }
    }

    /** The moment's details, its title bar's menu open: the picker's rows. */
    private fun detailsMenu(moment: MomentModel): Pair<MomentDetailsActivity, RecyclerView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MomentDetailsActivity::class.java).putExtra("extra_moment_model", moment.toJson())
        // The moment is handed to the details screen as JSON under extra_moment_model.
        val screen = Robolectric.buildActivity(MomentDetailsActivity::class.java, intent).setup().get()
        // tb_right in the title bar opens the action dialog whose list is returned.
        screen.findViewById<TitleBar>(R.id.title_bar).findViewById<View>(R.id.tb_right).performClick()
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.item_list)
        // A RecyclerView creates view holders only while it is laid out, so the list is measured
        // and laid out at 720 by 1280 by hand. After that, findViewHolderForAdapterPosition
        // returns its rows.
        rows.measure(0, 0); rows.layout(0, 0, 720, 1280)
        return screen to rows
    }

    private fun aMomentIsReported() {
        // the details' menu offers 删除 and 举报 to the child's family manager
        val (details, menu) = detailsMenu(square().first())
        // Row 1 holds 举报, and row 0, used by the deletion step, holds 删除.
        assertEquals("举报", (menu.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_action)).text.toString())
        menu.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The report row starts ComplaintActivity, and the screen is built from that started
        // intent.
        val screen = Robolectric.buildActivity(ComplaintActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        // a type is chosen, then sent with the description
        idleUntil { screen.window.decorView.all(R.id.tv_desc).firstOrNull() }.performClick()
        screen.findViewById<android.widget.EditText>(R.id.edit).setText("不适合孩子")
        screen.findViewById<View>(R.id.btn_ok).performClick()
        // Submitting must finish the complaint screen, and the latest toast must then read 提交成功.
        until { screen.isFinishing }
        assertEquals("提交成功", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString())
    }

    private fun aCommentTypedInTheDialogShowsThere() {
        var sent = false
        // The first comment is sent through momentManager. A non-null comment in the callback
        // marks it as sent.
        momentManager.sendComment(GlobalScope, "第一条", square().first()) { _, c, _, _ -> sent = c != null }
        until { sent }
        // The moment is fetched again after the comment was sent and passed to a fresh details
        // screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), MomentDetailsActivity::class.java).putExtra("extra_moment_model", square().first().toJson())
        val screen = Robolectric.buildActivity(MomentDetailsActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.tv_comment).performClick()
        // Waits until a CommentDialog is among the screen's fragments and its adapter holds the
        // comment sent above.
        val dialog = idleUntil { screen.supportFragmentManager.fragments.filterIsInstance<CommentDialog>().firstOrNull()?.takeIf { it.adapter.data.isNotEmpty() } }
        dialog.requireView().findViewById<View>(R.id.tv_comment_input).performClick()
        // CommentInputActivity hands the text back to the dialog
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("text_content", "好棒"))
        // The new comment must be listed before the older one.
        until { dialog.adapter.data.map { it.info.content } == listOf("好棒", "第一条") }
        // the sheet's load-more asks for comments older than the last one shown: there are none
        dialog.adapter.loadMoreModule.loadMoreToLoading()
        // loadMoreToLoading triggers the sheet's load. The wait ends when loading stops, and the
        // list must be unchanged afterwards.
        until { !dialog.adapter.loadMoreModule.isLoading }
        assertEquals(listOf("好棒", "第一条"), dialog.adapter.data.map { it.info.content })
        // a long press on one's own comment asks, then deletes it
        val rows = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Laid out by hand for the same reason as the menu rows, so row 0, the newest comment, has
        // a view holder to long-press.
        rows.measure(0, 0); rows.layout(0, 0, 720, 1280)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val ask = ShadowDialog.getLatestDialog()
        ask.findViewById<View>(R.id.btn_confirm).performClick()
        // Waits both for the deletion to reach the list and for the confirm dialog to close.
        until { dialog.adapter.data.map { it.info.content } == listOf("第一条") && !ask.isShowing }
    }

    private fun theOwnMomentIsDeletedFromItsDetails() {
        val moment = square().first()
        val (screen, menu) = detailsMenu(moment)
        // The details screen must show the seeded child moment's text.
        assertEquals("小明的第一次演讲", screen.findViewById<TextView>(R.id.tv_content).text.toString())
        // the title bar's menu offers 删除, confirmed in a dialog
        menu.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        until { screen.isFinishing }
        // The square is fetched again, and no moment with the deleted id may remain.
        assertEquals(listOf<MomentModel>(), square().filter { it.id == moment.id })
    }
}
