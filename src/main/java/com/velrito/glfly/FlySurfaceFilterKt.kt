@file:JvmName("FlySurfaceFilterKt")

package com.velrito.glfly

import android.os.Handler
import java.util.concurrent.FutureTask

/**
 * Runs [run] on this handler's thread and waits for its result.
 */
fun <T> Handler.sync(run: () -> T): T {
    val runNativeTask = FutureTask<T> { run() }
    post(runNativeTask)
    // Waits for the result; called from this handler's own thread it never returns. Exceptions
    // arrive wrapped in ExecutionException.
    return runNativeTask.get()
}
