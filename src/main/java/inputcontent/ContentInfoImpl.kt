/*
 * Forwards each call to the wrapped InputContentInfo; unwrap returns that same object.
 */
package inputcontent

import android.view.inputmethod.InputContentInfo

class ContentInfoImpl(private val info: InputContentInfo) {
    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info

    fun getDescription() = info.description

    fun contentUri() = info.contentUri

    fun linkUri() = info.linkUri
}
