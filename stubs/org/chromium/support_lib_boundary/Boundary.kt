// Stand-ins for the WebView support boundary interfaces, with the members this library calls.
package org.chromium.support_lib_boundary

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable

interface WebMessageListenerBoundaryInterface {
    fun onPostMessage(view: WebView?, message: InvocationHandler, uri: Uri?, isMainFrame: Boolean, replyHandler: InvocationHandler)

    fun getSupportedFeatures(): Array<String>
}

interface WebMessageBoundaryInterface {
    fun getData(): String?

    fun getPorts(): Array<InvocationHandler>

    fun getMessagePayload(): InvocationHandler
}

interface WebMessagePayloadBoundaryInterface {
    fun getType(): Int

    fun getAsString(): String?

    fun getAsArrayBuffer(): ByteArray
}

/**
 * Empty in this stub, unlike the real interface, which declares postMessage, close and
 * setWebMessageCallback.
 */
interface WebMessagePortBoundaryInterface

interface JsReplyProxyBoundaryInterface {
    fun getOrCreatePeer(create: Callable<Any>): Any
}
