/*
 * A yes-or-no check the caller can poll.
 */
package conditions

interface Condition {
    fun isMet(): Boolean
}
