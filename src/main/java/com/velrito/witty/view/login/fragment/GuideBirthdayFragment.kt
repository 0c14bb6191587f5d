/*
 * Birthday step of the guide: collects gender and a birthday, then forwards them to the select
 * step together with every value received from earlier steps. The birthday is held as a long
 * timestamp in birthday and shown in etDate as yyyy-MM-dd. It changes only through a date popup
 * that is created on the first tap and reused on later taps.
 */
package com.velrito.witty.view.login.fragment

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.dialog.DateSelectPopupWindow
import kotlinx.android.synthetic.main.fragment_guide_birthday.*
import java.util.Date

class GuideBirthdayFragment : BaseFragment(R.layout.fragment_guide_birthday) {

    private var dateSelectPopupWindow: DateSelectPopupWindow? = null
    /**
     * Until the user picks a date, this is the value sent, derived from the moment the fragment
     * was created.
     */
    private var birthday = Date().getTrueTime()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etDate.text = birthday.toTime("yyyy-MM-dd")
        btnNext.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("phone", arguments?.getString("phone"))
            bundle.putString("nickname", arguments?.getString("nickname"))
            bundle.putString("roleName", arguments?.getString("roleName"))
            // The fallback of 1 applies only when arguments is null; a bundle without "role"
            // yields 0 from getInt.
            bundle.putInt("role", arguments?.getInt("role") ?: 1)
            // Gender is encoded as 1 when rbGirl is checked and 0 otherwise.
            bundle.putInt("gender", if (rbGirl.isChecked) 1 else 0)
            bundle.putLong("birthday", birthday)
            findNavController().navigate(R.id.action_guideBirthdayFragment_to_guideSelectFragment, bundle)
        }
        etDate.setOnClickListener {
            if (dateSelectPopupWindow != null) {
                dateSelectPopupWindow?.showAsDropDown(etDate, -100, 0)
            } else {
                // The current year, month and day fill both triples of constructor arguments; a
                // null date from the callback leaves the previous birthday unchanged.
                dateSelectPopupWindow = DateSelectPopupWindow(
                    requireContext(),
                    DateSelectPopupWindow.curYear(),DateSelectPopupWindow.curMonth(), DateSelectPopupWindow.curDay(),
                    DateSelectPopupWindow.curYear(), DateSelectPopupWindow.curMonth(), DateSelectPopupWindow.curDay()
                ) { _, _, _, date ->
                    birthday = date?.time ?: birthday
                    etDate.text = birthday.toTime("yyyy-MM-dd")
                }.apply {
                    // The popup is made 200 pixels wider than etDate's measured width.
                    width = etDate.width + 200
                }
                dateSelectPopupWindow?.showAsDropDown(etDate, -100, 0)
            }
        }
    }
}
