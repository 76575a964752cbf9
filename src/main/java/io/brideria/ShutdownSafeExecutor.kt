/*
 * Submits tasks to executors and reports refusal as a false or null result instead of an
 * exception. Each method checks isShutdown first as a quick exit. It still catches
 * RejectedExecutionException, because shutdown can happen between that check and the submit, and
 * executors can also reject tasks for other reasons.
 */
package io.brideria

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Submits work without throwing when the executor is shut down or rejects the task. */
internal object ShutdownSafeExecutor {
    /**
     * Returns true only when the executor accepted the task, not when the task later ran or
     * succeeded.
     */
    fun execute(
        executor: ExecutorService,
        task: Runnable,
    ): Boolean {
        if (executor.isShutdown) return false
        return try {
            executor.execute(task)
            true
        } catch (e: RejectedExecutionException) {
            false
        }
    }

    fun schedule(
        scheduler: ScheduledExecutorService,
        task: Runnable,
        delay: Long,
        unit: TimeUnit,
    ): ScheduledFuture<*>? {
        // A null result means nothing was scheduled, so callers must null-check before they
        // cancel.
        if (scheduler.isShutdown) return null
        return try {
            scheduler.schedule(task, delay, unit)
        } catch (e: RejectedExecutionException) {
            null
        }
    }

    fun scheduleAtFixedRate(
        scheduler: ScheduledExecutorService,
        task: Runnable,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
    ): ScheduledFuture<*>? {
        // Fixed-rate runs stop after a run throws, as ScheduledExecutorService defines.
        if (scheduler.isShutdown) return null
        return try {
            scheduler.scheduleAtFixedRate(task, initialDelay, period, unit)
        } catch (e: RejectedExecutionException) {
            null
        }
    }
}
