// Stand-ins for the fragment library's manager, its queue of launched requests and its fragment store.
package androidx.fragment.app

import android.content.Intent
import java.util.ArrayDeque

open class S_2 {
    @JvmField val F = ArrayDeque<N_2>()
    @JvmField val c = FragmentStore()
}

class T_2 : S_2()

class N_2(@JvmField val a: String, @JvmField val b: Int)

class FragmentStore {
    @JvmField val active = HashMap<String, Fragment>()

    fun i(who: String): Fragment? = active[who]
}

open class Fragment {
    // Like the platform's onActivityResult: empty unless a fragment overrides it.
    open fun s(requestCode: Int, resultCode: Int, data: Intent?) {}

    // Like the platform's permission callback: empty unless a fragment overrides it.
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
