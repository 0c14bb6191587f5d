/*
 * Nickname step of the guide: validates the typed nickname and forwards it to the role-binding
 * step together with the phone from this fragment's arguments. Navigation happens only after both
 * checks pass.
 */
package com.velrito.witty.view.login.fragment

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.ext.clean
import com.velrito.witty.common.ext.toast
import com.velrito.witty.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_guide_nickname.*

class GuideNicknameFragment : BaseFragment(R.layout.fragment_guide_nickname) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnNext.setOnClickListener {
            val name = etNickname.text?.toString().clean()
            if(name.isNullOrEmpty()){
                context?.toast("请输入昵称")
                return@setOnClickListener
            }
            // Length is counted on the cleaned text: "abcd" passes, while "abcde" shows a toast
            // and does not navigate.
            if(name.length > 4){
                context?.toast("昵称不能超过4个字符")
                return@setOnClickListener
            }
            val bundle = Bundle()
            bundle.putString("phone", arguments?.getString("phone"))
            bundle.putString("nickname", name)
            findNavController().navigate(R.id.action_guideNicknameFragment_to_guideBindFragment, bundle)
        }
    }
}
