/*
 * Holds the application context and a logging switch as global mutable state.
 */
package app.sdk

import android.content.Context

/** The application context, set once by the app at start. */
object SdkCore {
    /**
     * Reading this before it is set throws UninitializedPropertyAccessException.
     */
    @JvmStatic lateinit var context: Context

    @JvmStatic fun getApplicationContext(): Context = context

    @JvmStatic fun applicationContext(): Context = context
}

object SdkSettings {
    @JvmField var loggingEnabled = true

    @JvmStatic fun isLoggingEnabled() = loggingEnabled
}
