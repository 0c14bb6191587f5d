/*
 * Runs the hobby-selection step of the new-user guide. Category names from HomeVM.loadHome fill a
 * two-column grid, where MyAdapter lets the user toggle up to three of them. The Next button shows
 * the host's loading dialog and calls createFamily. createFamily builds a ChildInfo from the
 * fragment's arguments and passes it to familyManager, and its completion either opens
 * MainActivity or shows a toast. Each early return in createFamily also calls completion, so the
 * loading dialog is dismissed on every failure path.
 */
package com.velrito.witty.view.login.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.home.HomeVM
import com.velrito.witty.widget.WittyButton

/**
 * <pre>
 *      desc: 新手引导-选择爱好
 * </pre>
 */
class GuideSelectFragment : BaseFragment(R.layout.fragment_guide_select) {

    /**
     * Built lazily, so the adapter exists before the grid is set up. Its listener runs when the
     * user taps a fourth unselected item while three are already selected.
     */
    private val adapter by lazy {
        MyAdapter {
            requireActivity().toast("最多只能选择3个哦")
        }
    }
    private val homeVM by lazy {
        HomeVM()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both casts use as?, so a host that is not a BaseActivity shows no dialog but the family
        // is still created.
        requireView().findViewById<WittyButton>(R.id.btnNext).setOnClickListener {
            activity?.let { fragmentActivity ->
                (fragmentActivity as? BaseActivity)?.showLoading()
                createFamily { successful, message ->
                    (fragmentActivity as? BaseActivity)?.dismissLoading()
                    if (successful) {
                        MainActivity.launch(fragmentActivity)
                    } else {
                        fragmentActivity.toast(message ?: "创建家庭失败")
                    }
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = GridLayoutManager(requireContext(), 2)
            adapter = this@GuideSelectFragment.adapter
            // Every tap calls notifyDataSetChanged, so turning off the animator stops each rebind
            // from animating.
            itemAnimator = null
        }

        // A null home returns early and leaves the grid empty. Otherwise the names keep the order
        // of home.categories.
        homeVM.loadHome(lifecycleScope) { home ->
            home ?: return@loadHome
            val nameList = ArrayList<String>(home.categories.size)
            home.categories.forEach {
                nameList.add(it.name)
            }
            adapter.reset(nameList)
        }
    }

    /**
     * The completion gets false and a message when the arguments or the nickname or role name are
     * missing. The role name is checked here but not used afterwards.
     */
    private fun createFamily(completion: (successful: Boolean, message: String?) -> Unit) {
        val args = arguments ?: return completion(false, "发生了错误")

        val nickname = args.getString("nickname")
        if (nickname.isNullOrEmpty()) {
            return completion(false, "无效的孩子昵称")
        }

        val roleName = args.getString("roleName")
        if (roleName.isNullOrEmpty()) {
            return completion(false, "无效的角色名")
        }

        // Bundle.getInt and getLong return 0 for absent keys, so these values default to 0 rather
        // than failing.
        val role = args.getInt("role")
        val gender = args.getInt("gender")
        val birthday = args.getLong("birthday")

        val childInfo = ChildInfo()
        childInfo.name = nickname
        childInfo.gender = gender
        // Only gender 1 gets the first avatar; any other value, including a missing 0, gets the
        // second.
        childInfo.avatar = if (childInfo.gender == 1) {
            "http://upload1.avatars.example/filesystem/6075044fe5844f2c8e639f0e"
        } else {
            "http://upload2.avatars.example/filesystem/6075047113aa97391af65370"
        }
        childInfo.birthday = birthday

        // The created family is dropped, and only the success flag and message are passed on.
        familyManager.createFamily(lifecycleScope, role, childInfo) { successful, family, message ->
            completion(successful, message)
        }
    }

    class MyAdapter(
            private val maxListener: () -> Unit
    ) : BaseAdapter<String, RecyclerView.ViewHolder>() {

        /**
         * Selection is stored by name, so rows with equal names are selected together.
         */
        var selectList = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(parent.inflate(R.layout.item_guide_select)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(holder.adapterPosition)

            val tvContent = holder.itemView.findViewById<TextView>(R.id.tvContent)
            tvContent.text = getItem(holder.adapterPosition)

            if (selectList.contains(item)) {
                tvContent.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
                tvContent.setBackgroundResource(R.drawable.shape_item_selected)
            } else {
                tvContent.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorTheme))
                tvContent.setBackgroundResource(R.drawable.shape_item_select)
            }
            holder.itemView.setOnClickListener {
                // The position is read at tap time, not captured at bind time. For example, with
                // three items selected, tapping a selected one removes it, while tapping a fourth
                // calls maxListener and leaves the list unchanged.
                val itemInside = getItem(holder.layoutPosition)
                if (selectList.contains(itemInside)) {
                    selectList.remove(itemInside)
                } else if (selectList.size >= 3) {
                    maxListener()
                } else {
                    selectList.add(itemInside)
                }
                // Rebinding every row re-applies the selected and unselected colours from
                // selectList.
                notifyDataSetChanged()

            }

        }

    }

}
