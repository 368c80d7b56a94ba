/*
 * A minimal suspending stream: collectFlow pushes values into a collector.
 */
package flow

interface Stream {
    suspend fun collectFlow(collector: StreamCollector)
}

fun interface StreamCollector {
    suspend fun emit(value: Any?)
}
