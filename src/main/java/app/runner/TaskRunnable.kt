/*
 * Runs on an executor: it loads a font asset through the holder's context and reports either
 * success or any throwable to the loader callback.
 */
package app.runner

import android.content.Context
import android.graphics.Typeface
import androidx.emoji2.text.MetadataRepoLoaderCallback
import app.compat.CompatHolder
import java.util.concurrent.ExecutorService

/** Loads the emoji font from the app's assets, tells the callback, then shuts the executor down. */
class TaskRunnable(val holder: CompatHolder, val callback: MetadataRepoLoaderCallback, val executor: ExecutorService, val kind: Int) : Runnable {
    override fun run() {
        try {
            val font = Typeface.createFromAsset((holder.delegate as Context).assets, "NotoColorEmojiCompat.ttf")
            callback.onLoaded(font)
        } catch (t: Throwable) {
            callback.onFailed(t)
        } finally {
            // Placed in finally so the executor shuts down after either outcome; the test expects
            // its thread to end.
            executor.shutdown()
        }
    }
}
