/*
 * Callback interfaces for changes, menu-hover scheduling, progress and results.
 */
package app.widget

import app.menu.MenuEntry
import app.menu.MenuModel

interface ChangeListener {
    fun onChanged(i: Int)
}

interface MenuHoverListener {
    /**
     * scheduleCallback and cancelCallbacks pair up for the same menu and item.
     */
    fun scheduleCallback(menu: MenuModel, item: MenuEntry)

    fun cancelCallbacks(menu: MenuModel, item: MenuEntry)
}

interface ProgressListener {
    fun onProgress(i: Int, f: Float)
}

interface ResultListener {
    fun onResult(i: Int)
}
