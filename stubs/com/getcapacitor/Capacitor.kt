// Stand-ins for the web bridge: the message handler keeps what the page posted, a plugin call
// remembers that it was resolved.
package com.getcapacitor

import android.net.Uri
import android.webkit.WebView

class MessageHandler {
    @JvmField val received = ArrayList<Pair<Any?, Any?>>()

    companion object {
        @JvmStatic fun handleWebMessage(handler: MessageHandler, view: WebView?, data: Any?, uri: Uri?, isMainFrame: Boolean, peer: Any?) {
            handler.received.add(Pair(data, peer))
        }
    }
}

class BridgeMessageListener(@JvmField val handler: MessageHandler)

class PluginCall {
    @JvmField var resolved = false

    /**
     * Only sets the flag; real Capacitor also sends the result back to the web page.
     */
    fun resolve() {
        resolved = true
    }
}
