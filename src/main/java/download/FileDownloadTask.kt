/*
 * Downloads a url to a file on a background thread, then calls back on the main thread.
 */
package download

import android.os.AsyncTask
import java.io.File
import java.net.URL

interface DownloadCallback {
    fun onDownloaded(file: File)
}

/** Copies the url's bytes into the file off the main thread, then calls back on it. */
class FileDownloadTask(val url: String, val file: File, val callback: DownloadCallback) : AsyncTask<String, Unit, Boolean>() {
    /**
     * Any exception turns into false, so onPostExecute makes no call on failure.
     */
    override fun doInBackground(vararg params: String): Boolean = try {
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        true
    } catch (e: Exception) {
        false
    }

    override fun onPostExecute(copied: Boolean) {
        if (copied) callback.onDownloaded(file)
    }
}
