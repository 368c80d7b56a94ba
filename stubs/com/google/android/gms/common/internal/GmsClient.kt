// Stand-in for the services client base: getService() gives the connected service built from its
// binder.
package com.google.android.gms.common.internal

import android.os.IBinder

abstract class GmsClient(@JvmField val binder: IBinder) {
    protected abstract fun createService(binder: IBinder): Any

    fun getService(): Any = createService(binder)
}
