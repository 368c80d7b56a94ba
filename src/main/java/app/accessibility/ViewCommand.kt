/*
 * Asks for a view to be dismissed and reports whether that happened.
 */
package app.accessibility

import android.view.View

interface ViewCommand {
    fun dismissView(view: View): Boolean
}
