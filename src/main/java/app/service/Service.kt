/*
 * Maps a connected binder to a proxy for the common service descriptor; the tests use it for
 * one-way calls.
 */
package app.service

import android.os.IBinder
import app.binder.BinderProxy
import com.google.android.gms.common.internal.GmsClient

class ServiceClient(binder: IBinder) : GmsClient(binder) {
    override fun createService(binder: IBinder): Any = ServiceProxy(binder)
}

class ServiceProxy(remote: IBinder) : BinderProxy(remote, "com.google.android.gms.common.internal.service.ICommonService")
