/*
 * Submenus and menu callbacks: a submenu delegates to its parent's menu and reports the parent's
 * root.
 */
package menu

import android.view.MenuItem
import app.menu.MenuModel

/** A submenu opened from an item of its parent menu; it shares the parent's items. */
class SubMenuModel(@JvmField val parentMenu: MenuModel, @JvmField val item: MenuItem) : MenuModel(parentMenu) {
    /**
     * Recursive, so nested submenus at any depth reach the top-level menu.
     */
    override fun rootMenu(): MenuModel = parentMenu.rootMenu()
}

interface PresenterCallback {
    fun onMenuChanged(menu: MenuModel, opened: Boolean)

    fun onPrepareMenu(menu: MenuModel): Boolean
}

interface MenuCallback {
    fun onMenuItemClick(menu: MenuModel, item: MenuItem): Boolean

    fun onPanelClosed(menu: MenuModel)
}
