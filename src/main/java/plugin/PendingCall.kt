/*
 * A call that can be rejected with a message and an error.
 */
package plugin

interface PendingCall {
    fun reject(message: String?, error: Exception)
}
