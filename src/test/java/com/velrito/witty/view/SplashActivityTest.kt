/*
 * Checks the first-launch privacy-policy dialog of SplashActivity. Agreeing starts MainActivity,
 * finishes the splash and is remembered, so a later launch skips the dialog. Refusing finishes the
 * splash without starting anything. The main looper is idled after each step, so posted work runs
 * and the dialog and started activities reach Robolectric's shadows.
 */
package com.velrito.witty.view

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.velrito.host.HostApplication
import com.velrito.witty.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SplashActivityTest {

    private fun policyDialog(): Dialog {
        // The dialog appears only after posted work runs, so the looper is idled before looking
        // for it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The message must name the privacy policy, so that some other dialog is not taken for
        // this one.
        assertTrue(dialog.findViewById<TextView>(R.id.message).text.contains("《隐私政策》"))
        return dialog
    }

    @Test
    fun agreeingRoutesToMainOnceAndIsRemembered() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        policyDialog().findViewById<View>(R.id.btn_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        // a second start skips the dialog
        ShadowDialog.reset()
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        // nextStartedActivity consumes each intent it returns, so this reads the second launch's
        // start and not the first one's.
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(second.isFinishing)
    }

    @Test
    fun refusingLeavesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        policyDialog().findViewById<View>(R.id.btn_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        // Null here means no activity at all was started after refusing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
