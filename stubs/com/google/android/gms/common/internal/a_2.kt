// Stand-in for the services client base: q() gives the connected service built from its binder.
package com.google.android.gms.common.internal

import android.os.IBinder

abstract class a_2(@JvmField val binder: IBinder) {
    protected abstract fun createService(binder: IBinder): Any

    fun q(): Any = createService(binder)
}
