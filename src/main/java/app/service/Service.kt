package app.service

import android.os.IBinder
import app.binder.BinderProxy

class ServiceClient(binder: IBinder) : com.google.android.gms.common.internal.a_2(binder) {
    override fun createService(binder: IBinder): Any = ServiceProxy(binder)
}

class ServiceProxy(remote: IBinder) : BinderProxy(remote, "com.google.android.gms.common.internal.service.ICommonService")
