/*
 * Layout support: a bounds callback for measuring children against the parent, a frame layout that
 * exposes children by index, and params with decoration insets.
 */
package recycler

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

interface BoundsCallback {
    fun getParentEnd(): Int

    fun getParentStart(): Int

    fun findViewAt(index: Int): View?

    fun getChildStart(child: View): Int

    fun getChildEnd(child: View): Int
}

open class LayoutController(context: Context) : FrameLayout(context) {
    /**
     * Returns null for an index out of range.
     */
    fun childAt(index: Int): View? = getChildAt(index)
}

class ItemLayoutParams(width: Int, height: Int) : FrameLayout.LayoutParams(width, height) {
    @JvmField val decorInsets = Rect()
}
