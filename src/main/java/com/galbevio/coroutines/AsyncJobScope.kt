/*
 * Bridges blocking callers and coroutines for a client. asyncSupervisedAsync starts work on
 * Dispatchers.IO as a child of the scope's job and returns a Deferred. blockAndTackle waits on
 * such a Deferred from ordinary code. runBlockingSupervised runs a block on the calling thread
 * until it returns.
 */
package com.galbevio.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * The scope shared by a client's requests. It is supervised, so one failed request does not
 * cancel the others; destroy() cancels all of them.
 */
class AsyncJobScope : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * The outcome of a finished job: its value, or the error it failed with.
     */
    class JobResult<T>(val value: T?, val error: Throwable?)

    /**
     * A failed or cancelled Deferred comes back as JobResult(null, e) instead of throwing, so
     * callers check error rather than catching.
     */
    fun <T> blockAndTackle(deferred: Deferred<T>): JobResult<T> = runBlocking {
        try {
            JobResult(deferred.await(), null)
        } catch (e: Throwable) {
            JobResult(null, e)
        }
    }

    fun <T> runBlockingSupervised(
        handler: CoroutineExceptionHandler? = null,
        block: suspend CoroutineScope.() -> T
    ): T = runBlocking(handler ?: EmptyCoroutineContext, block)

    /**
     * A given handler joins the child's context, and the child runs on Dispatchers.IO under the
     * scope's SupervisorJob.
     */
    fun <T> asyncSupervisedAsync(
        handler: CoroutineExceptionHandler? = null,
        block: suspend CoroutineScope.() -> T
    ): Deferred<T> = async(handler ?: EmptyCoroutineContext, block = block)

    fun destroy() = cancel()
}
