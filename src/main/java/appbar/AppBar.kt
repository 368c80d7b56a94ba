/*
 * Action bar glue: reports a closing menu panel to the window callback and holds the toolbar
 * parts.
 */
package appbar

import android.view.Window
import android.widget.Toolbar
import app.menu.MenuModel

class ActivityDelegate(@JvmField val window: Window) {
    /** Tells the window callback that the action bar's menu panel closed. */
    fun closeActionMenu(menu: MenuModel) {
        // Nothing is sent when the window has no callback.
        window.callback?.onPanelClosed(108, menu)
    }
}

class ToolbarBar(@JvmField val windowCallback: Window.Callback, @JvmField val decor: ToolbarDecor)

class ToolbarDecor(@JvmField val toolbar: Toolbar)
