/*
 * Adapts the platform ContentInfo.Builder to the ContentBuilder interface.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import app.compat.CompatHolder
import app.view.ContentPayload
import viewsupport.ContentBuilder

/**
 * Wraps an input content info as value; built from a clip and a source it is the API 31+ content
 * builder, whose payload is a CompatHolder over the platform ContentInfo.
 */
class ContentWrapper(@JvmField val value: Any?) : ContentBuilder {
    constructor(clip: ClipData, source: Int) : this(ContentInfo.Builder(clip, source))

    /**
     * Each setter casts value to the builder, so an instance wrapping anything else throws
     * ClassCastException.
     */
    override fun setLinkUri(uri: Uri?) {
        (value as ContentInfo.Builder).setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        (value as ContentInfo.Builder).setExtras(extras)
    }

    /**
     * Wraps the finished ContentInfo so that callers see it through ContentPayload.
     */
    override fun build(): ContentPayload = CompatHolder((value as ContentInfo.Builder).build())
}
