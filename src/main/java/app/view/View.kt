/*
 * View-level pieces: a content payload interface, a hover task that closes the next shown menu,
 * and inset controller classes per API level that each hold a window and a keyboard control.
 */
package app.view

import android.content.ClipData
import android.view.ContentInfo
import android.view.Window
import app.compat.CompatHolder
import app.menu.MenuEntry
import app.menu.MenuModel
import app.menu.ShownMenu
import app.support.KeyboardControl

/** Content committed to a view: its clip, flags, source and, from API 31, the platform ContentInfo. */
interface ContentPayload {
    fun getClip(): ClipData?

    fun getFlags(): Int

    fun getSource(): Int

    fun getContentInfo(): ContentInfo?
}

/** Runs when the pointer has rested on an item: the menu shown after the hovered one closes. */
class MenuHoverTask(val holder: CompatHolder, val next: ShownMenu?, val item: MenuEntry, val menu: MenuModel) : Runnable {
    override fun run() {
        // Only the following menu closes and the hovered menu stays open; a null next does
        // nothing.
        next?.menu?.close(false)
    }
}

open class InsetsControllerImpl(@JvmField val window: Window, @JvmField val keyboard: KeyboardControl)

open class InsetsControllerApi26(window: Window, keyboard: KeyboardControl) : InsetsControllerImpl(window, keyboard)

open class InsetsControllerApi30(window: Window, keyboard: KeyboardControl) : InsetsControllerImpl(window, keyboard)

class InsetsControllerApi35(window: Window, keyboard: KeyboardControl) : InsetsControllerApi30(window, keyboard)
