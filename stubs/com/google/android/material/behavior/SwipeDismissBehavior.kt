// Stand-in for the swipe-dismiss behaviour: v(view) tells whether the view may be dismissed, d is
// the swipe direction (0 start-to-end, 1 end-to-start, 2 any).
package com.google.android.material.behavior

import android.view.View

open class SwipeDismissBehavior<V : View> {
    @JvmField var d: Int = 2

    open fun v(view: View): Boolean = true
}
