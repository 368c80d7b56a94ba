/*
 * Keyboard control is TaggedDelegate under another name; the factory wraps the view with a second
 * argument of 0.
 */
package app.support

import android.view.View
import app.core.TaggedDelegate

/** A view's soft-keyboard control: TaggedDelegate's hideKeyboard and showKeyboard over the view. */
typealias KeyboardControl = TaggedDelegate

fun KeyboardControl(view: View) = TaggedDelegate(view, 0)

interface ObjectFactory {
    fun createEnumSet(): Any
}
