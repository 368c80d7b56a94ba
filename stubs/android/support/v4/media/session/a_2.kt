// Stand-in for the emoji library's loader callback: told once that the font loaded or failed.
package android.support.v4.media.session

import android.graphics.Typeface

interface a_2 {
    fun onLoaded(font: Typeface)

    fun onFailed(error: Throwable)
}
