package com.velrito.witty

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.stub.backend.BackendServer
import java.time.Duration
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.sendLoginCode
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until value gives one (20 s at most). The looper clock follows the real
 * clock, so the app's delayed tasks (retries, timers, countdowns) come due as on a phone.
 */
fun <T : Any> idleUntil(value: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    var last = System.currentTimeMillis()
    while (true) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        last = now
        value()?.let { return it }
        assertTrue("timed out", now < end)
        Thread.sleep(20)
    }
}

/** Runs the main looper until cond holds (20 s at most). */
fun until(cond: () -> Boolean) {
    idleUntil { cond().takeIf { it } }
}

/** Signs the phone in as LoginActivity does (SMS code from the stand-in); returns the account id. */
fun signIn(server: BackendServer, phone: String): String {
    // the app of an earlier test in this JVM may still hold its account: that phone is put away
    if (accountManager.hasAccount) accountManager.releaseCurrentAccount()
    // the app is open on the phone (the socket connects only in the foreground)
    Robolectric.buildActivity(Activity::class.java).setup()
    var sent = false
    ApiHelper.INSTANCE.sendLoginCode(GlobalScope, phone) { sent = true }
    until { sent }
    var code = 0
    accountManager.login(GlobalScope, phone, server.smsCode(phone), null) { c, _, _, _ -> code = c }
    until { code != 0 }
    assertTrue(code == 1)
    return accountManager.currentAccount!!.id
}

/** A finger swipes the list's row at position to the left; returns the row once its `item` has uncovered its `extension`. */
fun swipeOpen(list: RecyclerView, position: Int): View {
    val row = list.findViewHolderForAdapterPosition(position)!!.itemView
    val y = row.top + row.height / 2f
    val down = SystemClock.uptimeMillis()
    val touch = { action: Int, step: Int -> list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16L, action, list.width - 10f - step * 30, y, 0)) }
    touch(MotionEvent.ACTION_DOWN, 0)
    (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
    touch(MotionEvent.ACTION_UP, 10)
    until { row.findViewById<View>(R.id.item).translationX == -row.findViewById<View>(R.id.extension).width.toFloat() }
    return row
}
