/*
 * Runs one call, given a connected client and a completion to settle.
 */
package app.calls

interface BinderCall {
    fun accept(client: Any?, completion: Any?)
}
