package com.velrito.witty.view.child.catNest

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.child.ChildAvatarView
import com.velrito.witty.view.child.click

/**
 * The child's own page: avatar with its frame, name, fish and medal counts, and the ways to the
 * child's lessons, avatar frames, fish shop, medals and back to the parent.
 */
class CatNest : BaseFragment(R.layout.fragment_cat_nest) {

    companion object {
        fun newInstance() = CatNest()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_my_course).click { ChildMyCourseActivity.launch(requireContext()) }
        view.findViewById<View>(R.id.btn_avatar).click { ChildAvatarActivity.launch(requireContext()) }
        view.findViewById<View>(R.id.btn_fish).click { FishActivity.launch(requireContext()) }
        view.findViewById<View>(R.id.btn_medal).click { MedalActivity.launch(requireContext()) }
        view.findViewById<View>(R.id.btn_to_parent).click { ToParentActivity.launch(requireContext()) }
    }

    /**
     * Refreshed on every return, since each screen opened from here can change the frame, the
     * medals or the fish.
     */
    override fun onResume() {
        super.onResume()
        showChild()
        walletManager.updateWallet(lifecycleScope) { _, _ ->
            view?.post { showChild() }
        }
    }

    private fun showChild() {
        val view = view ?: return
        val info = familyManager.currentChild?.childInfo
        view.findViewById<ChildAvatarView>(R.id.avatar).load(info)
        view.findViewById<TextView>(R.id.tv_name).text = info?.name ?: ""
        view.findViewById<TextView>(R.id.tv_fish).text = walletManager.wallet.feed.toString()
        view.findViewById<TextView>(R.id.tv_medal).text = (info?.medals?.count { !it.isExpired() } ?: 0).toString()
    }
}
