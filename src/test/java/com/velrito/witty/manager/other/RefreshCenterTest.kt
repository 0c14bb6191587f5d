/*
 * Sends a family refresh through refreshCenter and checks that the other parent's queue gets a
 * package with intent 2 naming the family. The local copy is then made stale, and the same package
 * is delivered back as if from that parent; the test waits until the family is fetched again with
 * the parent restored.
 */
package com.velrito.witty.manager.other

import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.account.refreshCenter
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshCenterTest : BackendTest() {
    private val family = "610000000000000000000001"
    private val dad = "600000000000000000000003"

    @Test
    fun aHornReachesTheFamilyAndOneFromItRefreshesTheFamily() {
        val me = signIn(server, "13800000001")
        until { familyManager.getFamily(family) != null }
        refreshCenter.sendRefresh(familyManager.getFamily(family)!!, RefreshAction.UPDATE)
        until { server.chat.waiting(dad).isNotEmpty() }
        val horn = server.chat.waiting(dad).single()
        // The package is the assertion message, so a failure shows what was sent.
        assertTrue(horn, horn.contains("\"intent\":2") && horn.contains(family))

        // this phone's copy goes stale; the other parent's horn makes it fetch the family again
        familyManager.getFamily(family)!!.members.removeAll { it.user == dad }
        // Only the sender changes, so the package reads as coming from the other parent.
        server.deliver(me, "horn-1", horn.replace("\"sender\":\"$me\"", "\"sender\":\"$dad\""))
        until { familyManager.getFamily(family)!!.members.any { it.user == dad } }
    }
}
