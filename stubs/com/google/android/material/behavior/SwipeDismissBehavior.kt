// Stand-in for the swipe-dismiss behaviour: canSwipeDismissView(view) tells whether the view may be
// dismissed, swipeDirection is the swipe direction (0 start-to-end, 1 end-to-start, 2 any).
package com.google.android.material.behavior

import android.view.View

open class SwipeDismissBehavior<V : View> {
    @JvmField var swipeDirection: Int = 2

    open fun canSwipeDismissView(view: View): Boolean = true
}
