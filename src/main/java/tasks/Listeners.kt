/*
 * Callbacks for a task that failed or succeeded.
 */
package tasks

interface FailureListener {
    fun onFailure(exception: Exception)
}

interface SuccessListener {
    fun onSuccess(result: Any?)
}
