/*
 * Final step of the device check: the confirm button reports RESULT_OK to the hosting activity and
 * finishes it, so whatever started that activity learns the check was passed, while back defers to
 * the activity's normal back handling.
 */
package com.velrito.witty.view.child.device_test

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.velrito.witty.R
import com.velrito.witty.view.base.BaseFragment

/**
 * id: ToCourseFragment
 * 描述: 用来做设备测试的，检查设备是否兼容软件
 */
class ToCourseFragment : BaseFragment(R.layout.fragment_to_course) {


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_nice).setOnClickListener {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

}
