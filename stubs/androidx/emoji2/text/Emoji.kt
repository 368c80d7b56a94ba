// Stand-ins for the emoji library's loader, its callback, thread factory and span-exclusion types.
package androidx.emoji2.text

import android.graphics.Typeface
import java.util.concurrent.ThreadFactory

interface MetadataRepoLoader {
    fun load(loaderCallback: MetadataRepoLoaderCallback)
}

// Told once that the font loaded or failed.
interface MetadataRepoLoaderCallback {
    fun onLoaded(font: Typeface)

    fun onFailed(error: Throwable)
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name)
}

interface EmojiProcessCallback {
    fun handleEmoji(seq: CharSequence, start: Int, end: Int, rasterizer: TypefaceEmojiRasterizer): Boolean

    fun getResult(): Any
}

class TypefaceEmojiRasterizer {
    @JvmField var cache: Int = 0
}
