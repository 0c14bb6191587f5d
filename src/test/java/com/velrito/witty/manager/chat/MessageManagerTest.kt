/*
 * Follows text through messageManager against the backend: a message sent in a session with the
 * account dad is queued for that account, a reply built from the queued package is delivered back
 * and stored, forwarding sends each listed message, and an anonymous message is masked in its list
 * appearance. Forwarding reuses the session created for the first send.
 */
package com.velrito.witty.manager.chat

import com.velrito.witty.db.Database
import com.velrito.witty.db.getMessage
import com.velrito.witty.manager.account.messageManager
import com.velrito.witty.manager.account.sessionManager
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.net.BackendTest
import com.velrito.witty.signIn
import com.velrito.witty.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageManagerTest : BackendTest() {
    private val dad = "600000000000000000000003"

    @Test
    fun aTextGoesToTheOtherPhoneItsReplyIsStoredAndForwardedTextsAllGo() {
        val me = signIn(server, "13800000001")
        val session = SessionFactory.createSession(dad, 0, me)
        var sent: Boolean? = null
        // A null return means send accepted the text; the delivery result arrives later through
        // the callback.
        assertEquals(null, messageManager.send("你好", null, session) { ok, _ -> sent = ok })
        until { sent != null }
        assertTrue(sent!!)
        // waiting lists the packages queued for that account; single() fails if more than one is
        // there.
        val relayed = server.chat.waiting(dad).single()
        assertTrue(relayed, relayed.contains("你好"))

        // the other phone answers in the same session: its package reaches this phone, which stores it
        val reply = relayed.replace("你好", "收到").replace("\"sender\":\"$me\"", "\"sender\":\"$dad\"")
            .replace(Regex("\"id\":\"[^\"]+\""), "\"id\":\"reply-1\"")
        server.deliver(me, "reply-1", reply)
        until { Database.INSTANCE.accountStore.getMessage("reply-1") != null }
        val stored = Database.INSTANCE.accountStore.getMessage("reply-1")!!
        assertEquals("收到", stored.content)
        assertEquals(1, stored.source)
        assertNotNull(sessionManager.getSession(session.id)?.lastMessage)

        // forwarded, each message of the list goes
        messageManager.forward(listOf("第一条", "第二条").map { MessageFactory.create(it, session = session) }, listOf(session))
        // Three: the first text plus the two forwarded ones, since the queue still holds the
        // first.
        until { server.chat.waiting(dad).size == 3 }
        assertTrue(server.chat.waiting(dad).any { it.contains("第二条") })

        // the chat list hides an anonymous message, not an urgent one
        assertEquals("[匿名消息]", MessageModel().apply { content = "我是谁"; anonymous = true }.appearance.displayContent)
        assertEquals("快来", MessageModel().apply { content = "快来"; urgent = true }.appearance.displayContent)
    }
}
