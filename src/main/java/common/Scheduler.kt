/*
 * A global task list that only grows; each submit appends under the object's lock.
 */
package common

/** Keeps the submitted tasks in the order they came. */
object Scheduler {
    @JvmField val tasks = ArrayList<Any>()

    @JvmStatic @Synchronized fun submit(task: Any) {
        tasks.add(task)
    }
}

interface BooleanCallback {
    fun onComplete(success: Boolean)
}
