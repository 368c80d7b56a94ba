/*
 * Holds the file chooser callback that is still waiting for the chosen uris.
 */
package web

import android.net.Uri
import android.webkit.ValueCallback

class FileChooser {
    @JvmField var pendingCallback: ValueCallback<Array<Uri>>? = null
}
