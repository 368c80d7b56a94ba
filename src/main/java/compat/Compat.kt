/*
 * Inset and keyboard helpers: a wrapper over platform insets, a listener over that wrapper, and a
 * runnable that shows the soft keyboard.
 */
package compat

import android.content.Context
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager

/** Window insets as the listeners see them; impl is the platform's. */
data class ViewInsets(@JvmField val impl: WindowInsets) {
    fun getSystemWindowInsetTop() = impl.systemWindowInsetTop
}

interface InsetsListener {
    fun onApplyWindowInsets(v: View, insets: ViewInsets): ViewInsets
}

/** Shows the soft keyboard for the view once posted to it. */
class ViewPostTask(private val view: View, private val flags: Int) : Runnable {
    /**
     * Runs when posted to the view, and passes flags straight to showSoftInput.
     */
    override fun run() {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, flags)
    }
}
