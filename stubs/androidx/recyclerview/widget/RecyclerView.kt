// Stand-in for the recycler view: a plain ViewGroup that hears when a child is detached.
package androidx.recyclerview.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup

open class RecyclerView(context: Context) : ViewGroup(context) {
    /**
     * Lays out nothing, unlike the real RecyclerView, which lays children out through its
     * LayoutManager.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    open fun onChildDetachedFromWindow(child: View) {}

    companion object {
        @JvmStatic fun dispatchChildDetached(child: View) {
            (child.parent as? RecyclerView)?.onChildDetachedFromWindow(child)
        }
    }
}
