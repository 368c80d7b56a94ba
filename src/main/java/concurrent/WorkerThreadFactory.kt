/*
 * Names threads prefix-1, prefix-2 and so on; the atomic counter keeps the numbers unique across
 * threads.
 */
package concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Names each thread after the prefix and its number. */
class WorkerThreadFactory(private val prefix: String) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable) = Thread(runnable, "$prefix-${count.incrementAndGet()}")
}
