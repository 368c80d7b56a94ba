/*
 * Bottom-sheet dialog state: the sheet frame, its behavior, and an edge-to-edge helper that
 * remembers the insets and the window they apply to.
 */
package sheet

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import compat.ViewInsets

class SheetDialog(context: Context) : Dialog(context) {
    @JvmField var edgeToEdgeCallback: InsetsEdgeCallback? = null
    @JvmField val bottomSheet = FrameLayout(context)
    @JvmField val behavior = BottomSheetBehavior<FrameLayout>()
}

/** The sheet's edge-to-edge state for the insets it was made with. */
class InsetsEdgeCallback(@JvmField val sheet: View, @JvmField val insets: ViewInsets) {
    @JvmField var window: Window? = null

    /**
     * The window stays null until it is set here.
     */
    fun setWindow(window: Window?) {
        this.window = window
    }
}
