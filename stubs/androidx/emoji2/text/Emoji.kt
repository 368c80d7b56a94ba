// Stand-ins for the emoji library's loader, thread factory and span-exclusion types.
package androidx.emoji2.text

import java.util.concurrent.ThreadFactory

interface i_2 {
    fun a(callback: android.support.v4.media.session.a_2)
}

class a_2(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name)
}

interface n_2 {
    fun m(seq: CharSequence, start: Int, end: Int, u: u_2): Boolean

    fun b(): Any
}

class u_2 {
    @JvmField var c: Int = 0
}
