/*
 * Writes an event and its parameters to the log under the logger's name.
 */
package app.events

import android.content.Context
import android.os.Bundle
import android.util.Log

class EventLogger(context: Context, @JvmField val name: String?) {
    fun logEvent(parameters: Bundle?, eventName: String?) {
        Log.i("EventLogger", "$name: $eventName $parameters")
    }
}
