/*
 * Pairs an upload completion callback with an optional latch that a waiting thread blocks on; two
 * wrappers are equal when their callbacks' hash codes match, whatever their latches.
 */
package com.velrito.witty.net.upload

import java.util.concurrent.CountDownLatch

class CompletionCallbackWrapper(
    var calback: ((String?, String?) -> Unit)?,
    var threadLock: CountDownLatch?
) {

    override fun equals(other: Any?): Boolean {
        if (other === null) {
            return false
        }

        if (this === other) {
            return true
        }

        if (other is CompletionCallbackWrapper) {

            calback?.run {
                return this.hashCode() == other.calback?.hashCode()
            }
        }

        return super.equals(other)
    }
}
