package com.velrito.witty.view.me

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velrito.witty.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RelativeActivityTest : MeTest() {

    @Test
    fun aParentSeesTheFamilyAndInvitesTheFatherByPhone() {
        signIn()
        val relative = Robolectric.buildActivity(RelativeActivity::class.java).setup().get()
        await<Boolean> { d -> relative.window.decorView.post { d.complete(true) } }
        assertEquals("妈妈", relative.findViewById<TextView>(R.id.tv_name_mother).text.toString())
        File("target/shots").mkdirs()
        Bitmap.createBitmap(relative.window.decorView.width, relative.window.decorView.height, Bitmap.Config.ARGB_8888).also {
            relative.window.decorView.draw(Canvas(it))
            File("target/shots/family-members.png").outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }

        relative.findViewById<View>(R.id.tv_invite_father).performClick()
        val intent = until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        val invite = Robolectric.buildActivity(Invite2Activity::class.java, intent).setup().get()
        invite.findViewById<EditText>(R.id.ev_phone).setText("13800000009")
        invite.findViewById<View>(R.id.btn_phone_invite).performClick()
        val message = until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.message)?.text?.toString() }
        assertEquals("恭喜您邀请成功", message)
    }
}
