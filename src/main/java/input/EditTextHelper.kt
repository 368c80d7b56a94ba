/*
 * Holds the edit text that the helper works on.
 */
package input

import android.widget.EditText

class EditTextHelper(@JvmField val editText: EditText)
