/*
 * A single-assignment holder: the first setResult or setException stores the outcome, and any
 * later one throws IllegalStateException.
 */
package app.tasks

/** A task completed once, with a result or an exception. */
class TaskCompletion {
    /** Null until the task completes. */
    var outcome: Result<Any?>? = null
        private set

    fun setResult(value: Any?) = complete(Result.success(value))

    fun setException(error: Exception) = complete(Result.failure(error))

    /**
     * Synchronized so that two racing completions cannot both pass the check.
     */
    @Synchronized private fun complete(result: Result<Any?>) {
        check(outcome == null) { "Task is already complete" }
        outcome = result
    }
}
