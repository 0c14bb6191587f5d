/*
 * Shows one family group on a single screen. Father and mother get fixed slots at the top. The
 * other members sit in a list where manager status can be toggled and non-managers removed. A grid
 * lists the roles that are still open for invitation. setupFamily rebuilds all three from a
 * FamilyModel. It runs in onCreate from the cached currentFamily, again after a successful
 * refresh, and whenever an "event_family_info_changed" event arrives. Manager toggles and removals
 * call familyManager asynchronously under lifecycleScope and patch the adapter in place instead of
 * rebuilding. Invitations go to Invite2Activity, and role 999 first asks for a custom name.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.charLength
import com.velrito.witty.common.ext.clean
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.loadImageForAvatar
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.model.family.MemberInfo
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.CustomInputDialog
import com.velrito.witty.view.me.adapter.RelativeAdapter
import com.velrito.witty.view.me.adapter.RelativeInviteAdapter
import com.velrito.witty.widget.SwipeItemTouchListener
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyTextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RelativeActivity : BaseActivity() {

    /**
     * Holds the non-parent members; its callback passes each switch change, with the member and
     * the new checked state, to onSlideChange.
     */
    private val relativeAdapter: RelativeAdapter by lazy {
        RelativeAdapter { memberInfo, checked -> onSlideChange(memberInfo, checked) }
    }

    private val relativeInviteAdapter: RelativeInviteAdapter by lazy {
        RelativeInviteAdapter()
    }

    /**
     * A row may swipe only when its member's user id is absent from relativeAdapter.managers, so
     * managers cannot be swiped to reveal the delete action.
     */
    private val itemTouchListener: SwipeItemTouchListener by lazy {
        SwipeItemTouchListener(this, object : SwipeItemTouchListener.OnSwipeListener {
            override fun canSwipe(position: Int): Boolean {
                val item = relativeAdapter.getItem(position)
                return !relativeAdapter.managers.contains(item.user)
            }

            override fun onSwipe(position: Int, fraction: Float) {

            }
        })
    }

    companion object {
        /**
         * Refuses to open without a current family, because onCreate and setupFamily read
         * currentFamily with !!.
         */
        fun launch(context: Context) {
            if (familyManager.currentFamily == null) {
                context.toast("你还没有亲友团")
                return
            }
            val intent = Intent(context, RelativeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relative)
        initView()
        initListener()
        // Draws from the cached family first so the screen fills at once; refresh then redraws
        // only if the fetch succeeds.
        setupFamily(familyManager.currentFamily!!)
        refresh()
        // Lets onEventBus redraw on family changes until the matching unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        // Both lists report that they cannot scroll in either direction, so they never scroll by
        // themselves.
        findViewById<RecyclerView>(R.id.relative_list).layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollHorizontally(): Boolean = false
            override fun canScrollVertically(): Boolean = false
        }
        findViewById<RecyclerView>(R.id.relative_list).adapter = relativeAdapter
        // With no item animator, the notifyItemChanged calls in onSlideChange rebind rows without
        // a change animation.
        findViewById<RecyclerView>(R.id.relative_list).itemAnimator = null
        findViewById<RecyclerView>(R.id.relative_list).addOnItemTouchListener(itemTouchListener)

        // Invite roles are laid out two per row.
        findViewById<RecyclerView>(R.id.invite_list).layoutManager = object : GridLayoutManager(this, 2) {
            override fun canScrollHorizontally(): Boolean = false
            override fun canScrollVertically(): Boolean = false
        }
        findViewById<RecyclerView>(R.id.invite_list).adapter = relativeInviteAdapter
        findViewById<RecyclerView>(R.id.invite_list).itemAnimator = null
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(View.OnClickListener {
            finish()
        })
        relativeAdapter.addChildClickViewIds(R.id.iv_delete)
        relativeAdapter.setOnItemChildClickListener { _, view, position ->
            val memberInfo = relativeAdapter.getItem(position)
            if (view.id == R.id.iv_delete) {
                // Closes any open swiped row before the confirm dialog appears.
                itemTouchListener.performCollapse()
                deleteMember(memberInfo)
            }
        }
        relativeInviteAdapter.addChildClickViewIds(R.id.tv_invite)
        relativeInviteAdapter.setOnItemChildClickListener { _, view, position ->
            val role = relativeInviteAdapter.getItem(position)
            if (view.id == R.id.tv_invite) {
                clickInvite(role)
            }
        }
    }

    private fun refresh() {
        // The error argument is ignored; on failure the screen keeps the cached data it already
        // shows.
        familyManager.refreshCurrentFamily(lifecycleScope) { success, _ ->
            if (success) {
                setupFamily(familyManager.currentFamily!!)
            }
        }
    }

    /**
     * Example: members with roles 1 (current user), 3, 999 and 999 put the first in the father
     * slot and list [3, 999, 999]. Roles becomes {1, 3} and meIsParent becomes true. The invite
     * grid then gets every enum role except 0, 1, 2 and 3, so 999 stays invitable.
     */
    private fun setupFamily(familyModel: FamilyModel) {

        // canSwipe and onSlideChange both read this managers collection through the adapter.
        relativeAdapter.managers = familyModel.managers
        relativeAdapter.meIsParent = false

        // If two members share role 1 or 2, the later one in members takes the slot and the
        // earlier one is not shown.
        var fatherMemberInfo: MemberInfo? = null
        var motherMemberInfo: MemberInfo? = null
        val list = ArrayList<MemberInfo>()
        val roles = HashSet<Int>()
        familyModel.members.forEach {
            // role 999 is a custom identity and may be invited any number of times
            if (it.role != 999) {
                roles.add(it.role)
            }
            // role 1 is the father, role 2 the mother
            when (it.role) {
                1 -> {
                    fatherMemberInfo = it
                    if (it.user == accountManager.currentAccount?.id) {
                        // This flag is cleared at the start of each setupFamily call and set to
                        // true here while the current user holds a parent role.
                        relativeAdapter.meIsParent = true
                    }
                }
                2 -> {
                    motherMemberInfo = it
                    if (it.user == accountManager.currentAccount?.id) {
                        relativeAdapter.meIsParent = true
                    }
                }
                else -> {
                    list.add(it)
                }
            }
        }
        initParents(fatherMemberInfo, motherMemberInfo)

        // The tips view appears only when there is at least one non-parent member.
        if (list.isEmpty()) {
            findViewById<TextView>(R.id.tv_tips).gone()
        } else {
            findViewById<TextView>(R.id.tv_tips).visible()
        }

        relativeAdapter.setList(list)

        val inviteRoles = ArrayList<Int>()
        MemberInfo.Role.enums().forEach {
            val role = it.toInt()
            // Roles 1 and 2 are left out because initParents gives them their own invite buttons;
            // role 0 is never offered either.
            if (!roles.contains(role) &&
                role != 0 &&
                role != 2 &&
                role != 1
            ) {
                inviteRoles.add(role)
            }
        }
        relativeInviteAdapter.setList(inviteRoles)
    }

    /**
     * Each parent slot shows either the member's details or only its invite button. Views from the
     * other state are hidden so a redraw can switch between states.
     */
    private fun initParents(father: MemberInfo?, mother: MemberInfo?) {
        if (father != null) {
            findViewById<ShapeableImageView>(R.id.avatar_father).loadImageForAvatar(father.avatar)
            findViewById<TextView>(R.id.tv_name_father).text = father.roleName
            if (father.user == accountManager.currentAccount?.id) {
                findViewById<WittyTextView>(R.id.tv_me_tag_father).visible()
            } else {
                findViewById<WittyTextView>(R.id.tv_me_tag_father).gone()
            }
            // The recent-visit text is empty when accessNum is 0, but the view stays visible.
            findViewById<TextView>(R.id.tv_visit_num_father).text = "来过${father.accessNum}次"
            findViewById<TextView>(R.id.tv_visit_num_father).visible()
            findViewById<TextView>(R.id.tv_recent_father).text = if (father.accessNum > 0) "最近：${father.lastAccessTime.toTime("M月dd日 HH:mm")}" else ""
            findViewById<TextView>(R.id.tv_recent_father).visible()
            findViewById<TextView>(R.id.tv_invite_father).gone()
        } else {
            findViewById<WittyTextView>(R.id.tv_me_tag_father).gone()
            findViewById<TextView>(R.id.tv_visit_num_father).gone()
            findViewById<TextView>(R.id.tv_recent_father).gone()
            findViewById<TextView>(R.id.tv_invite_father).visible()
            findViewById<TextView>(R.id.tv_invite_father).setOnClickListener {
                clickInvite(1)
            }
        }

        if (mother != null) {
            findViewById<ShapeableImageView>(R.id.avatar_mother).loadImageForAvatar(mother.avatar)
            findViewById<TextView>(R.id.tv_name_mother).text = mother.roleName
            if (mother.user == accountManager.currentAccount?.id) {
                findViewById<WittyTextView>(R.id.tv_me_tag_mother).visible()
            } else {
                findViewById<WittyTextView>(R.id.tv_me_tag_mother).gone()
            }
            findViewById<TextView>(R.id.tv_visit_num_mother).text = "来过${mother.accessNum}次"
            findViewById<TextView>(R.id.tv_visit_num_mother).visible()
            findViewById<TextView>(R.id.tv_recent_mother).text = if (mother.accessNum > 0) "最近：${mother.lastAccessTime.toTime("M月dd日 HH:mm")}" else ""
            findViewById<TextView>(R.id.tv_recent_mother).visible()
            findViewById<TextView>(R.id.tv_invite_mother).gone()
        } else {
            findViewById<WittyTextView>(R.id.tv_me_tag_mother).gone()
            findViewById<TextView>(R.id.tv_visit_num_mother).gone()
            findViewById<TextView>(R.id.tv_recent_mother).gone()
            findViewById<TextView>(R.id.tv_invite_mother).visible()
            findViewById<TextView>(R.id.tv_invite_mother).setOnClickListener {
                clickInvite(2)
            }
        }

    }

    private fun deleteMember(memberInfo: MemberInfo) {
        // The family is captured when the dialog opens, and the delete call uses that captured
        // family.
        val familyModel = familyManager.currentFamily ?: return
        CustomDialog(this)
            .setTitle("提示")
            .setMessage("确定要移除${memberInfo.roleName}？")
            .setCancelListener("取消")
            .setConfirmListener("确定") {
                showLoading()
                familyManager.deleteMember(lifecycleScope, memberInfo.user, familyModel) { succeed, error ->
                    dismissLoading()
                    if (succeed) {
                        // Only the row is removed; the freed role returns to the invite grid the
                        // next time setupFamily runs.
                        relativeAdapter.remove(memberInfo)
                        toast("移除成功")
                    } else {
                        toast(error ?: "移除成员失败")
                    }
                }
            }.show()
    }

    /**
     * Role 999 needs a typed identity name passed along with the role; every other role launches
     * the invite directly.
     */
    private fun clickInvite(role: Int) {
        if (role == 999) {
            CustomInputDialog(this)
                .setTitle("TA是宝贝的")
                .setHint("请输入对方身份")
                .setOkListener("确定") { text ->
                    val name = text.clean()
                    // The ok handler returns early on invalid input, so no invite is launched.
                    if (name.isNullOrEmpty()) {
                        toast("请输入对方身份")
                        return@setOkListener
                    }
                    // The limit is 8 as measured by charLength; the toast equates this with four
                    // Chinese characters.
                    if (name.charLength() > 8) {
                        toast("身份不能超过4个汉字/8个字符")
                        return@setOkListener
                    }
                    Invite2Activity.launch(this, role, name)
                }.show()
        } else {
            Invite2Activity.launch(this, role)
        }
    }

    /**
     * Adds or removes manager status on the server, then mirrors the result into
     * relativeAdapter.managers. Both branches rebind the row whatever the outcome. On failure,
     * managers still holds the old state, so the row is redrawn from it.
     */
    internal fun onSlideChange(memberInfo: MemberInfo, checked: Boolean) {
        val familyModel = familyManager.currentFamily ?: return
        if (checked) {
            showLoading()
            familyManager.addManager(lifecycleScope, memberInfo.user, familyModel) { success, error ->
                dismissLoading()
                if (success) {
                    // The contains check keeps a user id from being added to managers twice.
                    if (!relativeAdapter.managers.contains(memberInfo.user)) {
                        relativeAdapter.managers.add(memberInfo.user)
                    }
                } else {
                    toast(error ?: "设置失败，请重试")
                }
                relativeAdapter.notifyItemChanged(relativeAdapter.getItemPosition(memberInfo))
            }
        } else {
            showLoading()
            familyManager.deleteManager(lifecycleScope, memberInfo.user, familyModel) { success, error ->
                dismissLoading()
                if (success) {
                    // The contains check makes removal a no-op when the id is already absent.
                    if (relativeAdapter.managers.contains(memberInfo.user)) {
                        relativeAdapter.managers.remove(memberInfo.user)
                    }
                } else {
                    toast(error ?: "设置失败，请重试")
                }
                relativeAdapter.notifyItemChanged(relativeAdapter.getItemPosition(memberInfo))
            }
        }
    }

    /**
     * Runs on the main thread because setupFamily updates views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Any other action is ignored.
        when (event.action) {
            "event_family_info_changed" -> {
                setupFamily(familyManager.currentFamily!!)
            }
        }
    }

}
