/*
 * Layout params that also carry an optional coordinator behavior for the child.
 */
package layout

import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout

class ChildParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height) {
    @JvmField var behavior: CoordinatorLayout.Behavior? = null
}
