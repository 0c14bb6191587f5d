/*
 * Shows a back-proof waiting screen that closes itself once every lesson recording has uploaded,
 * counting upload events from EventBus against the counts held on the shared classroom view model.
 */
package com.velrito.witty.view.child

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.room.vm.ClassRoomVM
import com.velrito.witty.view.room.vm.RoomHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UploadActivity : BaseActivity() {

    // classRoomVM must be set before this activity is first used. onDestroy clears it when the
    // screen finishes, so each launch needs it set again.
    private val roomVM : ClassRoomVM by lazy { RoomHelper.INSTANCE.classRoomVM!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a view model, for example after an earlier finish cleared it, the screen closes
        // before any layout or EventBus registration.
        if (RoomHelper.INSTANCE.classRoomVM == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_upload)
        fullscreen(true)
        EventBus.getDefault().register(this)
        // Posting runs the first check after onCreate returns; if all records were already done,
        // the screen closes at once.
        window.decorView.post {
            check()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard covers the early-finish path, where registration never happened.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (isFinishing) {
            RoomHelper.INSTANCE.classRoomVM = null
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when(event.action) {
            "event_lesson_record_uploaded" -> {
                roomVM.recordSuccessCount += 1
                check()
            }
        }
    }

    private fun check() {
        // Example: with recordCount 3, the third upload event raises recordSuccessCount to 3 and
        // the screen toasts and finishes.
        if (roomVM.recordCount <= roomVM.recordSuccessCount) {
            toast("已上传完成")
            finish()
        }
    }

    override fun onBackPressed() {
        //不可返回
    }

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, UploadActivity::class.java)
            context.startActivity(intent)
        }
    }
}
