/*
 * Runs a form screen that collects a child's nickname, sex, birthday and course picks, then either
 * adds the child to the current family or creates a new family with the child. Radio groups, the
 * date popup and the grid adapter write into the activity's fields, and confirm reads those fields
 * when the OK button is tapped. The existing family is read once in onCreate and passed to
 * confirm, which chooses between addChild and createFamily. Both requests show a loading
 * indicator, then close the screen on success or show a toast on failure.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.clean
import com.velrito.witty.common.ext.hideKeyboard
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.model.family.member
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.DateSelectPopupWindow
import com.velrito.witty.view.home.HomeVM
import com.velrito.witty.view.login.fragment.GuideSelectFragment
import com.velrito.witty.widget.TitleBar
import java.text.SimpleDateFormat
import java.util.Date

class AddChildActivity : BaseActivity() {
    var dateSelectPopupWindow: DateSelectPopupWindow? = null
    /**
     * Birthday as epoch milliseconds; it starts at the moment the screen is created and changes
     * only when the date popup reports a non-null date.
     */
    private var birthday = Date().time
    private var sex = 1
    /**
     * Set either from the user's membership in an existing family or from the role radio group;
     * createFamily is the only call that sends it.
     */
    private var role = 1
    private var courseList = arrayListOf<String>()
    private val adapter by lazy {
        GuideSelectFragment.MyAdapter { toast("最多只能选择3个哦") }
    }
    private val homeVM by lazy {
        HomeVM()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_child)
        // When a family exists, the role picker is hidden and the role comes from this account's
        // membership; if no member matches, it falls back to 2.
        val family = familyManager.myFamily
        if (family != null) {
            findViewById<LinearLayout>(R.id.role_layout).visibility = View.GONE
            // With no current account, an empty id is looked up.
            val account = accountManager.currentAccount?.id ?: ""
            val member = family.member(account)
            role = member?.role ?: 2
        } else {
            findViewById<LinearLayout>(R.id.role_layout).visibility = View.VISIBLE
        }

        val sf = SimpleDateFormat("yyyy-MM-dd")
        findViewById<TextView>(R.id.tv_birthday).text = sf.format(Date(birthday))
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        // confirm runs first and starts its request asynchronously, so the adapter's selection is
        // copied into courseList only afterwards.
        findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            confirm(family)
            courseList = adapter.selectList
        }
        findViewById<TextView>(R.id.tv_birthday).setOnClickListener {
            val edit = findViewById<EditText>(R.id.et_nickname)
            edit.hideKeyboard()
            // The popup is built on the first tap and reused after that, so earlier choices in it
            // carry over to later taps.
            if (dateSelectPopupWindow != null) {
                dateSelectPopupWindow?.showAsDropDown(
                    findViewById<ImageView>(R.id.iv_select_expand),
                    0,
                    0,
                    Gravity.END
                )
            } else {
                dateSelectPopupWindow = DateSelectPopupWindow(
                    this,
                    DateSelectPopupWindow.curYear(),
                    DateSelectPopupWindow.curMonth(),
                    DateSelectPopupWindow.curDay(),
                    DateSelectPopupWindow.curYear(),
                    DateSelectPopupWindow.curMonth(),
                    DateSelectPopupWindow.curDay(),
                    { year: Int, month: Int, day: Int, date: Date? ->
                        birthday = date?.time ?: birthday
                        // The label is built from raw numbers, so it is not zero-padded the way
                        // the yyyy-MM-dd text set in onCreate is.
                        findViewById<TextView>(R.id.tv_birthday).text = "$year-$month-$day"
                    })
                dateSelectPopupWindow?.showAsDropDown(
                    findViewById<ImageView>(R.id.iv_select_expand),
                    0,
                    0,
                    Gravity.END
                )
            }
        }
        // Any other checked id leaves sex unchanged.
        findViewById<RadioGroup>(R.id.rg_sex).setOnCheckedChangeListener { radioGroup, res ->
            when (res) {
                R.id.rbBoy -> {
                    sex = 1
                }
                R.id.rbGirl -> {
                    sex = 2
                }
            }
        }
        findViewById<RadioGroup>(R.id.rg_you_are).setOnCheckedChangeListener { radioGroup, res ->
            when (res) {
                R.id.rbFather -> {
                    role = 1
                }
                R.id.rbMother -> {
                    role = 2
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Removing the animator means the grid redraws items without change animations when the
        // list is reset.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        // When home data arrives, the grid shows the category names. A null result leaves the grid
        // as it was.
        homeVM.loadHome(lifecycleScope) {
            if (it != null) {
                adapter.reset(it.categories.map {
                    it.name
                })
            }
        }
    }

    private fun confirm(family: FamilyModel?) {
        val name = findViewById<EditText>(R.id.et_nickname).text?.toString()?.clean()
        // The checks run in order and stop at the first failure, showing one toast.
        if (name.isNullOrEmpty()) {
            toast("请输入昵称")
            return
        }
        // Length counts UTF-16 units, so a four-character name passes and a five-character one is
        // rejected.
        if (name.length > 4) {
            toast("昵称不能超过4个字符")
            return
        }
        if (sex == 0) {
            toast("请选择宝贝性别")
            return
        }
        if (role == 0) {
            toast("请确定你的身份")
            return
        }
        val child = ChildInfo()
        child.name = name
        // Maps the radio value to the model's gender: sex 1 (boy) becomes gender 0 and sex 2
        // (girl) becomes gender 1, which then picks one of the two fixed avatar URLs.
        child.gender = if (sex == 1) 0 else 1
        child.avatar = if (child.gender == 1) {
            "http://upload1.cdn.example/filesystem/6075044fe5844f2c8e639f0e"
        } else {
            "http://upload2.cdn.example/filesystem/6075047113aa97391af65370"
        }
        child.birthday = birthday
        // With no family yet, the child is sent along with the role to create one. Otherwise the
        // child is added to the family loaded in onCreate.
        if (family == null) {
            createFamily(child)
        } else {
            addChild(family, child)
        }
    }

    private fun addChild(family: FamilyModel, child: ChildInfo) {
        // The callback dismisses loading on both success and failure, so the indicator never stays
        // up after a reply.
        showLoading()
        familyManager.addChild(lifecycleScope, child, family) { b: Boolean, familyModel: FamilyModel?, errorMsg: String? ->
            dismissLoading()
            if (b) {
                toast("添加成功")
                finish()
            } else {
                // Falls back to a fixed message when the manager gives no error text.
                toast(errorMsg ?: "添加失败")
            }
        }
    }


    private fun createFamily(child: ChildInfo) {
        showLoading()
        familyManager.createFamily(lifecycleScope, role, child)
        { b: Boolean, familyModel: FamilyModel?, errorMsg: String? ->
            dismissLoading()
            if (b) {
                toast("添加成功")
                finish()
            } else {
                toast(errorMsg ?: "添加失败")
            }
        }
    }

    companion object {
        /**
         * Starts this screen from any context; it needs no extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, AddChildActivity::class.java))
        }
    }
}
