/*
 * Wraps a collector so that any emit after releaseIntercepted fails with IllegalStateException.
 */
package flowimpl

import flow.StreamCollector
import kotlin.coroutines.CoroutineContext

/** Passes values on to the collector until it is released. */
class SafeStreamCollector(private val collector: StreamCollector, val context: CoroutineContext) : StreamCollector {
    /**
     * Volatile so that a release on one thread is seen by an emit on another.
     */
    @Volatile var released = false
        private set

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the collector was released" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
