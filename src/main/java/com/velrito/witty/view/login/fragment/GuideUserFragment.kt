/*
 * Runs the user-type step of the guide. The Next button checks two radio buttons. The self option
 * only shows a toast. The parent option navigates to the nickname step with a "phone" argument. If
 * neither button is checked, a tap does nothing.
 */
package com.velrito.witty.view.login.fragment

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.navigation.fragment.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.ext.toast
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.widget.WittyButton

/**
 * <pre>
 *      desc: 新手引导-用户
 * </pre>
 */
class GuideUserFragment : BaseFragment(R.layout.fragment_guide_user) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WittyButton>(R.id.btnNext).setOnClickListener {
            if (requireView().findViewById<RadioButton>(R.id.rbSelf).isChecked) {
                it.context.toast("暂未开放 敬请期待")
            } else if (requireView().findViewById<RadioButton>(R.id.rbParent).isChecked) {

                // The phone value comes from the nav graph's declared default for "phone", not
                // from a back stack entry. If it is missing or not a String, null is placed in the
                // bundle.
                val previousBackStackEntry = findNavController().graph.arguments["phone"]
                val info = previousBackStackEntry?.defaultValue as? String
                val bundle = Bundle()
                bundle.putString("phone", info)
                findNavController().navigate(R.id.action_guideUserFragment_to_guideNicknameFragment, bundle)
            }
        }
    }


}
