/*
 * Hosts the registration navigation graph and hands it the phone number the activity was started
 * with. launch puts the number in an intent extra, onCreate registers it as the graph's default
 * "phone" argument, and onSaveInstanceState keeps it across recreation. Back presses are blocked
 * at the graph's first screen.
 */
package com.velrito.witty.view.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.navigation.NavArgument
import androidx.navigation.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.ext.toast
import com.velrito.witty.view.base.BaseActivity

class RegisterActivity : BaseActivity(){

    companion object{
        private const val EXTRA_REGISTER_PHONE = "extra_register_phone"

        fun launch(context: Context, phone:String) {
            val intent = Intent(context,RegisterActivity::class.java)
            intent.putExtra(EXTRA_REGISTER_PHONE, phone)
            context.startActivity(intent)
        }
    }

    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Saved state is read before the intent, so a recreated activity reuses the stored number;
        // with neither present the phone becomes an empty string.
        phone = savedInstanceState?.getString(EXTRA_REGISTER_PHONE) ?: intent.getStringExtra(EXTRA_REGISTER_PHONE) ?: ""
        val startDestinationArgs = NavArgument.Builder().setDefaultValue(phone).build()
        findNavController(R.id.nav_fragment).graph.addArgument("phone", startDestinationArgs)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_REGISTER_PHONE, phone)
    }

    override fun onBackPressed() {
        val curFragment = supportFragmentManager.primaryNavigationFragment
        val cnt = curFragment?.childFragmentManager?.backStackEntryCount
        // Zero means nothing is stacked above the current screen, so back is swallowed with a
        // toast; with no primary navigation fragment the count is null and normal back handling
        // runs.
        if (cnt == 0) {
            toast("请先完成注册")
            return
        }
        super.onBackPressed()
    }
}
