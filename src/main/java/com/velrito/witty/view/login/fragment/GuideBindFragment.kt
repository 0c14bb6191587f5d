/*
 * Role-binding step of the guide: the user picks a role from a dropdown, and that role is
 * forwarded to the birthday step along with the phone and nickname from this fragment's arguments.
 * The chosen id lives in role and its display name in etName, and both are sent when Next is
 * pressed.
 */
package com.velrito.witty.view.login.fragment

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.ext.clean
import com.velrito.witty.model.family.MemberInfo
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.dialog.RolePopupWindow
import kotlinx.android.synthetic.main.fragment_guide_bind.*

class GuideBindFragment : BaseFragment(R.layout.fragment_guide_bind) {

    private val roles = arrayListOf(1, 2)
    // Starts at the first entry of roles, so it stays 1 until the popup reports another choice.
    private var role = roles[0]

    // Built lazily on the first tap, after layout, so etName.width is already measured; the
    // callback updates both the stored id and the shown name.
    private val popupWindow by lazy {
        RolePopupWindow(requireContext(), roles){role, roleName ->
            this.role = role
            etName.text = MemberInfo.Role.name(this.role)
        }.apply {
            width = etName.width + 200
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etName.text = MemberInfo.Role.name(role)
        btnNext.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("phone", arguments?.getString("phone"))
            bundle.putString("nickname", arguments?.getString("nickname"))
            // The role name sent is the cleaned field text, not a fresh lookup from role.
            bundle.putString("roleName", etName.text?.toString()?.clean())
            bundle.putInt("role", role)
            findNavController().navigate(R.id.action_guideBindFragment_to_guideBirthdayFragment, bundle)
        }
        etName.setOnClickListener {
            popupWindow.showAsDropDown(etName, -100, 0)
        }
    }
}
