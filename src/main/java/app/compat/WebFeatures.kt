/*
 * Feature flags for the WebView layer, and the holder of a posted message's reply channel.
 */
package app.compat

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface

/** WebView features; supported says whether the WebView reported the feature. */
enum class WebFeatures {
    PAYLOAD_FEATURE;

    /**
     * Mutable and global per constant; it starts as true.
     */
    @JvmField var supported = true

    fun isSupported() = supported
}

/** The reply side of a posted message. */
class ReplyProxy(@JvmField val boundary: JsReplyProxyBoundaryInterface)
