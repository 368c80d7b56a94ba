// Stand-in for the coordinator layout: a ViewGroup keeping its last insets and whether it draws the
// status bar background. A child's Behavior may take window insets.
package androidx.coordinatorlayout.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import compat.ViewInsets

open class CoordinatorLayout(context: Context) : ViewGroup(context) {
    @JvmField var lastInsets: ViewInsets? = null
    @JvmField var drawStatusBarBackground: Boolean = false

    /**
     * Lays out nothing, unlike the real CoordinatorLayout, which positions its children.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    open class Behavior {
        // Returns the insets left for the children after this one; all of them by default.
        open fun onApplyWindowInsets(parent: CoordinatorLayout, child: View, insets: ViewInsets) = insets
    }
}
