/*
 * Small task records: an indexed payload, and a download callback that stores a file under the
 * model's name in the flow's rule map.
 */
package callbacks

import download.DownloadCallback
import java.io.File
import model.MNNFlowNative
import model.ModelSpec

data class IndexedTask(val index: Int?, val kind: Int, val data: Any?)

/** Hands a model's downloaded rule file to the flow it was given. */
class ModelFileTask(val spec: ModelSpec, val kind: Int, val flow: MNNFlowNative) : DownloadCallback {
    override fun onDownloaded(file: File) {
        flow.rules[spec.name] = file
    }
}
