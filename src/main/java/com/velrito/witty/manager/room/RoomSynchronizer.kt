/*
 * Relays room synchronisation packages between the websocket layer and the rest of the app over
 * EventBus. On construction the instance registers with the default bus; incoming room-sync events
 * carry a list of packages, which is handed to a private dispatch queue, filtered to this room and
 * reposted as one typed event per package. Outgoing actions go through sendAction, which builds a
 * package for this room and sends it to the ids returned by the targets callback. deinit must be
 * called when done, or the bus keeps holding the instance.
 */
package com.velrito.witty.manager.room

import com.velrito.witty.common.Event
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.websocket.sendRoomSync
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RoomSynchronizer(id: String, appointment: LessonModel.Appointment) {

    /**
     * Called again on every send; if it is unset or returns null, nothing is sent, yet sendAction
     * still returns null.
     */
    var targets: (() -> List<String>?)? = null
    /**
     * Gates outgoing sends only; incoming packages are handled whatever its value.
     */
    var isEnabled = false

    private val roomId: String
    /**
     * Incoming batches are posted here, so handle runs through this queue instead of inline in
     * onEventBus.
     */
    private val packageQueue = DispatchQueue("RoomSynchronizer/packageQueue")

    init {
        this.roomId = appointment.room
        // Registering here means the instance receives events as soon as it is built; deinit is
        // the matching unregister.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING delivers on whichever thread posted the event, which is why the actual work is moved
     * onto packageQueue.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        val action = event.action
        if (action == "WSPackageIntent/ROOM_SYNC") {
            // A payload that is null or not a list drops the event silently.
            val packages = event.obj1 as? List<RoomSyncPackage> ?: return
            packageQueue.postRunnable({
                handle(packages)
            })
        }
    }

    private fun handle(packages: List<RoomSyncPackage>) {
        for (rsp in packages) {
            // Packages for other rooms are skipped, so one broadcast batch can feed several
            // synchronizers.
            if (rsp.rid != roomId) continue
            // Each type reposts under its own companion key with only the fields it uses; for
            // example, type 5 posts record-complete and ignores action and mid. Unknown types do
            // nothing.
            when (rsp.type) {
                1 -> handleTextAction(rsp.action, rsp.mid)
                2 -> handleImageAction(rsp.action, rsp.mid, rsp.desc)
                3 -> handleVideoAction(rsp.action, rsp.mid, rsp.desc)
                4 -> handleRecordAction(rsp.action)
                5 -> handleRecordCompleteAction()
                6 -> handleRestAction(rsp.action)
                7 -> handleBeginAction(rsp.mid)
                8 -> handleFinishAction()
            }
        }
    }

    /**
     * Returns a message string when disabled and null otherwise. The send callback discards its
     * result, so a null return does not mean delivery succeeded.
     */
    fun sendAction(type: Int, action: Int, mid: String? = null, desc: RoomSyncPackage.Desc? = null): String? {
        if (!isEnabled) {
            return "对方未在线"
        }
        val rsp = RoomSyncPackage()
        rsp.rid = roomId
        rsp.type = type
        rsp.action = action
        rsp.mid = mid
        rsp.desc = desc
        targets?.invoke()?.let { sendRoomSync(socketProvider, rsp, it) { _, _ -> } }
        return null
    }

    private fun handleTextAction(action: Int, content: String?) {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_TEXT, action, content))
    }

    private fun handleImageAction(action: Int, content: String?, desc: RoomSyncPackage.Desc?) {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_IMAGE, action, content, desc))
    }

    private fun handleVideoAction(action: Int, content: String?, desc: RoomSyncPackage.Desc?) {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_VIDEO, action, content, desc))
    }

    private fun handleRecordAction(action: Int) {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_RECORD, action))
    }

    private fun handleRecordCompleteAction() {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_RECORD_COMPLETE))
    }

    private fun handleRestAction(action: Int) {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_REST, action))
    }

    private fun handleBeginAction(content: String?) {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_BEGIN, content))
    }

    private fun handleFinishAction() {
        EventBus.getDefault().post(Event(EVENT_ROOM_SYNC_FINISH))
    }

    /**
     * Event action keys that subscribers compare against to tell the synchronised actions apart.
     */
    companion object {
        const val EVENT_ROOM_SYNC_TEXT = "event_room_sync_text"
        const val EVENT_ROOM_SYNC_IMAGE = "event_room_sync_image"
        const val EVENT_ROOM_SYNC_VIDEO = "event_room_sync_video"
        const val EVENT_ROOM_SYNC_RECORD = "event_room_sync_record"
        const val EVENT_ROOM_SYNC_RECORD_COMPLETE = "event_room_sync_record_complete"
        const val EVENT_ROOM_SYNC_REST = "event_room_sync_rest"
        const val EVENT_ROOM_SYNC_BEGIN = "event_room_sync_begin"
        const val EVENT_ROOM_SYNC_FINISH = "event_room_sync_finish"
    }

}
