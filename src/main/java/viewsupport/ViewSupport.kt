/*
 * Content-receive support. ContentBuilder builds a ContentPayload. ContentBuilderImpl acts as both
 * builder and payload where there is no platform ContentInfo. ViewSupport offers a payload to a
 * view's receive path.
 */
package viewsupport

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.compat.CompatHolder
import app.view.ContentPayload
import compat.ViewInsets
import widget.ReceivingView

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): ContentPayload
}

/** The builder before API 31: the payload is the builder itself, without a platform ContentInfo. */
class ContentBuilderImpl(private val flags: Int) : ContentBuilder, ContentPayload {
    /**
     * clip and source are assigned directly; only the link uri and the extras have setters.
     */
    @JvmField var clip: ClipData? = null
    @JvmField var source = 0
    @JvmField var linkUri: Uri? = null
    @JvmField var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): ContentPayload = this

    override fun getClip() = clip

    override fun getFlags() = flags

    override fun getSource() = source

    override fun getContentInfo() = null
}

object ViewSupport {
    /** Offers the payload to the view and gives back the part it did not consume, or null. */
    @JvmStatic fun receiveContent(view: ReceivingView, payload: ContentPayload): ContentPayload? =
        view.performReceiveContent(payload.getContentInfo()!!)?.let { CompatHolder(it) }
}

interface InsetsListener {
    fun onApplyInsets(v: View, insets: ViewInsets): ViewInsets
}
