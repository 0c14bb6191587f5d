package com.velrito.glfly

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/**
 * As an Executor, FlySurfaceFilter runs commands on its GL thread and ignores null commands.
 */
interface IFilter : Executor {
    /**
     * release render's gl resources
     */
    fun release()

    /**
     * initialize render's gl resources
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun initialize(): Boolean

    /**
     * whether your have been initialized
     */
    fun isInitialized(): Boolean
}
