// Stand-in for the bottom-sheet behaviour: callbacks is its list of sheet callbacks.
package com.google.android.material.bottomsheet

import android.view.View

class BottomSheetBehavior<V : View> {
    @JvmField val callbacks = ArrayList<Any?>()
}
