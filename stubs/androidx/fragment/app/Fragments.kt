// Stand-ins for the fragment library's manager, its queue of launched requests and its fragment store.
package androidx.fragment.app

import android.content.Intent
import java.util.ArrayDeque

open class FragmentManager {
    @JvmField val launchedFragments = ArrayDeque<LaunchedFragmentInfo>()
    @JvmField val fragmentStore = FragmentStore()
}

class FragmentManagerImpl : FragmentManager()

class LaunchedFragmentInfo(@JvmField val who: String, @JvmField val requestCode: Int)

class FragmentStore {
    @JvmField val active = HashMap<String, Fragment>()

    fun findFragmentByWho(who: String): Fragment? = active[who]
}

open class Fragment {
    // Like the platform's onActivityResult: empty unless a fragment overrides it.
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    // Like the platform's permission callback: empty unless a fragment overrides it.
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
