/*
 * Checks MessageFilter.check on a type-0 session: text containing a banned word yields
 * MessageError.BANNED, also when the word starts one character after a partial match, and ordinary
 * text yields null.
 */
package com.velrito.witty.manager.chat

import com.velrito.host.HostApplication
import com.velrito.witty.model.chat.SessionModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MessageFilterTest {
    @Test
    fun aBannedWordIsRefused() {
        val session = SessionModel().apply { type = 0 }
        assertEquals(MessageError.BANNED, MessageFilter().check("这是违禁词", session))
        // a word that starts right after another word's first character
        assertEquals(MessageError.BANNED, MessageFilter().check("违违禁词", session))
        assertEquals(null, MessageFilter().check("你好", session))
    }
}
