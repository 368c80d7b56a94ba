/*
 * A process-wide set of owners that have crashed. handle adds one and logs it, and the is- checks
 * query the set.
 */
package app.safety

import android.util.Log
import java.util.Collections

/** Turns off a class or an object once it has thrown, so it is not run again. */
object CrashGuard {
    /**
     * Synchronized so reports can come from any thread; entries are never removed.
     */
    private val crashed: MutableSet<Any> = Collections.synchronizedSet(HashSet())

    @JvmStatic fun isBlocked(type: Class<*>) = type in crashed

    @JvmStatic fun isDisabled(owner: Any) = owner in crashed

    @JvmStatic fun report(error: Throwable, type: Class<*>) = handle(error, type)

    @JvmStatic fun handle(error: Throwable, owner: Any) {
        crashed.add(owner)
        Log.w("CrashGuard", "Disabled $owner after a crash", error)
    }
}
