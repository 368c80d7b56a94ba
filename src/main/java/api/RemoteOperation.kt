/*
 * One untyped call: it takes a request and a callback to answer.
 */
package api

interface RemoteOperation {
    fun accept(request: Any?, callback: Any?)
}
