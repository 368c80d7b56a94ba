/*
 * Callbacks for a generic result and for a permission-request result.
 */
package result

interface ResultCallback {
    fun onResult(result: Any?)
}

interface ResultListener {
    fun onRequestPermissionsResult(result: Any?)
}
