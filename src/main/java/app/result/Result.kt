/*
 * A result code with optional intent data, and a callback that receives such results.
 */
package app.result

import android.content.Intent

data class ResultData(val resultCode: Int, val data: Intent?)

interface ResultCallback {
    fun onIntentSenderResult(result: Any?)
}
