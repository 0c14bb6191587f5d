/*
 * Shows the child device test layout and switches the window to full screen once the content view
 * is set.
 */
package com.velrito.witty.view.child.device_test

import android.os.Bundle
import com.velrito.witty.R
import com.velrito.witty.view.base.BaseActivity

class ChildDeviceTestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child_device_test)
        fullscreen(true)
    }
}
