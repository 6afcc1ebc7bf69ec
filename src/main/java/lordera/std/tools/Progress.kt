/*
 * Counts events from any thread and, on a coroutine, reports each period's count along with the
 * running totals. add updates two atomic counters: count is taken and reset each period, while
 * total keeps growing.
 */
package lordera.std.tools

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Counts events and reports the count of each period.
 */
class Progress {
    /**
     * Reset to zero by every report tick.
     */
    private val count = AtomicLong()
    /**
     * Never reset.
     */
    private val total = AtomicLong()

    fun add(n: Int) {
        count.addAndGet(n.toLong())
        total.addAndGet(n.toLong())
    }

    /**
     * Every [periodMs] calls [block] with the period's length in ms, the events counted in it, the events
     * counted since the start and the ms since the start.
     */
    fun report(
        scope: CoroutineScope,
        periodMs: Long,
        block: (durationMs: Long, count: Long, totalCount: Long, totalMs: Long) -> Unit,
    ): Job = scope.launch {
        // Times come from the wall clock, so each period also includes the time block took and any
        // delay overrun.
        val start = System.currentTimeMillis()
        var last = start
        while (isActive) {
            delay(periodMs)
            val now = System.currentTimeMillis()
            // getAndSet(0) reads and resets in one step, so events added between reading and
            // resetting are not lost. With periodMs 1000 and 30 events in the first second, block
            // gets about (1000, 30, 30, 1000).
            block(now - last, count.getAndSet(0), total.get(), now - start)
            last = now
        }
    }
}
