/*
 * Runs a subclass's work on the shared OlapAutoProxyMain executor at a fixed rate of taskInterval
 * seconds. The first run comes at the next occurrence of a configured clock time, or after one
 * second. Subclasses supply taskName and executeCore. Their calls go through dealException, which
 * logs a failure with the task-name prefix and returns null instead of throwing.
 */
package kd.bos.olap.autoProxys

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import org.slf4j.Logger

abstract class ScheduleTask(
    private val initialExecutionHour: Int,
    private val initialExecutionMinute: Int,
    private val initialExecutionSecond: Int,
    private val taskInterval: Long,
    @PublishedApi internal val logger: Logger
) {
    protected abstract val taskName: String

    fun execute() {
        // An hour of -1 skips the clock-time calculation and starts the task after one second.
        val initialDelay = if (initialExecutionHour == -1) {
            1L
        } else {
            val initialExecutionTime = Calendar.getInstance().apply {
                this[Calendar.HOUR_OF_DAY] = initialExecutionHour
                this[Calendar.MINUTE] = initialExecutionMinute
                this[Calendar.SECOND] = initialExecutionSecond
            }
            // A time already passed today moves to tomorrow: at 10:00:00 with a 09:30:00 target,
            // the delay becomes about 84600 seconds.
            if (initialExecutionTime.time <= Date()) {
                initialExecutionTime.add(Calendar.DATE, 1)
            }
            (initialExecutionTime.time.time - Date().time) / 1000
        }
        OlapAutoProxyMain.executorService.scheduleAtFixedRate(this::executeCore, initialDelay, taskInterval, TimeUnit.SECONDS)
    }

    protected abstract fun executeCore()

    /**
     * Returns the block's result, or null after any Exception; beforeLogException runs first so
     * callers can capture the exception before it is logged.
     */
    protected inline fun <T> dealException(tryBlock: () -> T, beforeLogException: (Exception) -> Unit = {}): T? {
        return try {
            tryBlock()
        } catch (ex: Exception) {
            beforeLogException(ex)
            // comparison failures are expected and only logged as warnings
            if (ex is ComparisonException) {
                logger.selfWarn(ex.message)
            } else {
                logger.selfError(ex.message, ex)
            }
            null
        }
    }

    protected fun Logger.selfInfo(message: String?) {
        info("$taskName - $message")
    }

    protected fun Logger.selfWarn(message: String?) {
        warn("$taskName - $message")
    }

    protected fun Logger.selfError(message: String?) {
        error("$taskName - $message")
    }

    @PublishedApi
    internal fun Logger.selfError(message: String?, ex: Exception) {
        error("$taskName - $message", ex)
    }
}
