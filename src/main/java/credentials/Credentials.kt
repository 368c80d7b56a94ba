/*
 * Wires up the identity-credential service. The client makes a proxy with its descriptor, and the
 * callback, with no request and kind 0, settles the task from the reply.
 */
package credentials

import android.os.IBinder
import app.binder.ApiCallback
import app.binder.BinderProxy
import app.tasks.TaskCompletion
import com.google.android.gms.common.internal.GmsClient

class CredentialClient(binder: IBinder) : GmsClient(binder) {
    override fun createService(binder: IBinder): Any = ServiceProxy(binder)
}

class ServiceProxy(remote: IBinder) : BinderProxy(remote, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")

/** Completes the source when the credential service calls back. */
class CredentialResultCallback(source: TaskCompletion) : ApiCallback(null, source, 0)
