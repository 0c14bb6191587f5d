package com.velrito.witty.view.me

import com.velrito.witty.idleUntil
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.BackendTest
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.sendLoginCode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** Signs in as LoginActivity does; seed account 13800000001 is the mother of the seed family. */
abstract class MeTest : BackendTest() {

    /** Waits for a completion, running the main looper (completions switch to Main). */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> await(start: (CompletableDeferred<T>) -> Unit): T {
        val done = CompletableDeferred<T>()
        start(done)
        com.velrito.witty.until { done.isCompleted }
        return done.getCompleted()
    }

    /** Runs the main looper until get gives a value. */
    fun <T : Any> until(get: () -> T?): T = idleUntil(get)

    /** The account manager outlives a test: sign out while this test's backend still runs. */
    @After
    fun signOut() {
        if (accountManager.currentAccount != null) await<Boolean> { d -> accountManager.logout(GlobalScope) { ok, _ -> d.complete(ok) } }
    }

    fun signIn(phone: String = "13800000001") {
        await<Boolean> { d -> ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { d.complete(it.isSuccess) } }
        val code = await<Int> { d ->
            accountManager.login(GlobalScope, phone, server.smsCode(phone), null) { c, _, _, _ -> d.complete(c) }
        }
        assertEquals(1, code)
    }

    /** The mother invites a new phone as 爷爷; it signs up and accepts, and stays signed in. */
    fun aGrandpaJoins(phone: String = "13800000005") {
        signIn()
        val invite = await<InviteModel> { d -> familyManager.invite(GlobalScope, familyManager.currentChild!!, 3, "爷爷", phone) { _, it, _ -> d.complete(it!!) } }
        assertTrue(await { d -> accountManager.logout(GlobalScope) { ok, _ -> d.complete(ok) } })
        await<Boolean> { d -> ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { d.complete(it.isSuccess) } }
        await<Int> { d -> accountManager.login(GlobalScope, phone, server.smsCode(phone), null) { c, _, _, _ -> d.complete(c) } }
        assertTrue(await { d -> accountManager.register(GlobalScope, phone, AccountInfo().apply { name = "爷爷" }) { ok, _, _ -> d.complete(ok) } })
        assertTrue(await { d -> familyManager.replyInvite(GlobalScope, invite, 1) { ok, _ -> d.complete(ok) } })
    }
}
