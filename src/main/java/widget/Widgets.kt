/*
 * Widget support: an alias for a receiving view, presenter state with its callback and shown menu,
 * and a marker interface.
 */
package widget

import android.view.View
import app.menu.MenuModel
import menu.PresenterCallback

/** A view that content can be committed to: the platform's receiver listener decides. */
typealias ReceivingView = View

class MenuPresenterBase {
    @JvmField var callback: PresenterCallback? = null
    @JvmField var showedMenu: MenuModel? = null
}

interface ActionCallback
