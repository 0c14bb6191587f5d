/*
 * Stores a silent task while the socket is down and checks that it stays stored until a
 * network-changed event brings the socket back and the task runs and leaves the store.
 */
package com.velrito.witty.manager.silenttask

import com.velrito.witty.common.Event
import com.velrito.witty.db.Database
import com.velrito.witty.db.getAllTasks
import com.velrito.witty.manager.account.silentTasker
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.hasSocket
import com.velrito.witty.signIn
import com.velrito.witty.until
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SilentTaskerTest : BackendTest() {

    @Test
    fun aStoredTaskWaitsForTheConnectionAndRunsWhenItComesBack() {
        signIn(server, "13800000001")
        until { hasSocket }
        var off = false
        socketProvider.disconnect { off = true }
        // Waits both for the callback and for hasSocket to drop, so the task below is added while
        // disconnected.
        until { off && !hasSocket }
        silentTasker.addTask(SilentTaskFactory.createTaskForAccount())
        // The fixed wait gives the tasker time to act; without a socket the task must still be
        // stored afterwards.
        Thread.sleep(500)
        assertEquals(1, Database.INSTANCE.accountStore.getAllTasks().size)

        // the network comes back: the account reconnects its socket and the task runs
        EventBus.getDefault().post(Event("event_network_changed"))
        until { Database.INSTANCE.accountStore.getAllTasks().isEmpty() }
    }
}
