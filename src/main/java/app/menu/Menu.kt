/*
 * Menu state for popups: a model that delegates to a platform menu, the menus currently shown, and
 * the handler that schedules work on them.
 */
package app.menu

import android.os.Handler
import android.view.Menu
import android.view.MenuItem

typealias MenuEntry = MenuItem

/** A platform menu that remembers whether it is open. */
open class MenuModel(menu: Menu) : Menu by menu {
    @JvmField var isOpen = true

    fun close(allMenus: Boolean) {
        isOpen = false
    }

    /**
     * Submenus return their parent's root; a top-level menu is its own root.
     */
    open fun rootMenu(): MenuModel = this
}

class ShownMenu(@JvmField val menu: MenuModel)

class CascadingPopup(@JvmField val handler: Handler, @JvmField val showingMenus: List<ShownMenu>)
