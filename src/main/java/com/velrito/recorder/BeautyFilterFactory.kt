/*
 * Supplies the beauty filter a recorder draws through. createFilter may return null, and callers
 * must handle that case.
 */
package com.velrito.recorder

import com.velrito.glfly.FlySurfaceFilter
import java.util.concurrent.ExecutionException

interface BeautyFilterFactory {
    @Throws(InterruptedException::class, ExecutionException::class)
    fun createFilter(): FlySurfaceFilter?
}

/**
 * The factory object is made on first access and then shared, but each createFilter call still
 * builds and initializes a fresh filter with beauty enabled.
 */
val defaultFilterFactory: BeautyFilterFactory by lazy {
    object : BeautyFilterFactory {
        @Throws(InterruptedException::class, ExecutionException::class)
        override fun createFilter(): FlySurfaceFilter? {
            val filter = FlySurfaceFilter()
            // a filter that fails to initialize is released and not handed out
            if (!filter.initialize()) {
                filter.release()
                return null
            }
            filter.enableBeauty(true)
            return filter
        }
    }
}
