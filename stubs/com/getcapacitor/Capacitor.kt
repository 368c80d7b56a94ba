// Stand-ins for the web bridge: the message handler keeps what the page posted, a plugin call
// remembers that it was resolved.
package com.getcapacitor

import android.net.Uri
import android.webkit.WebView

class MessageHandler {
    @JvmField val received = ArrayList<Pair<Any?, Any?>>()

    companion object {
        @JvmStatic fun a(handler: MessageHandler, view: WebView?, data: Any?, uri: Uri?, isMainFrame: Boolean, peer: Any?) {
            handler.received.add(Pair(data, peer))
        }
    }
}

class k_2(@JvmField val a: MessageHandler)

class PluginCall {
    @JvmField var resolved = false

    fun resolve() {
        resolved = true
    }
}
