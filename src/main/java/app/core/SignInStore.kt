/*
 * A process-wide singleton that reads the stored sign-in account from shared preferences, taking
 * every read under one lock.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** The stored sign-in account and options, in the app's sign-in preferences. */
class SignInStore private constructor(context: Context) {
    @JvmField val lock = ReentrantLock()
    @JvmField val preferences: SharedPreferences = context.getSharedPreferences("com.google.android.gms.signin", 0)

    /** The saved default account's stored JSON, or null. */
    fun savedAccount(): String? = read("defaultGoogleSignInAccount")?.let { read(keyFor("googleSignInAccount", it)) }

    fun read(key: String): String? = lock.withLock { preferences.getString(key, null) }

    companion object {
        private var instance: SignInStore? = null

        /**
         * Keeps the application context rather than the caller's, and is synchronized so that two
         * first callers build only one instance.
         */
        @JvmStatic @Synchronized fun getInstance(context: Context) =
            instance ?: SignInStore(context.applicationContext).also { instance = it }

        /**
         * For example, keyFor("googleSignInAccount", "a") gives "googleSignInAccount:a", and a
         * null name gives the text null after the colon.
         */
        @JvmStatic fun keyFor(prefix: String, name: String?) = "$prefix:$name"
    }
}
