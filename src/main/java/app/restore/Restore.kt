/*
 * Wires up the restore-credential service. The client turns a connected binder into a proxy with
 * that service's descriptor, and the callback settles a task with the string the service sends
 * back.
 */
package app.restore

import android.os.IBinder
import app.binder.ApiCallback
import app.binder.BinderProxy
import app.tasks.TaskCompletion
import com.google.android.gms.common.internal.GmsClient

class RestoreCredentialClient(binder: IBinder) : GmsClient(binder) {
    override fun createService(binder: IBinder): Any = RestoreCredentialServiceProxy(binder)
}

interface RestoreCredentialService

class RestoreCredentialServiceProxy(remote: IBinder) :
    BinderProxy(remote, "com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService"),
    RestoreCredentialService

/** Completes the task when the restore-credential service calls back. */
class RestoreCredentialCallback(task: TaskCompletion, kind: Int) : ApiCallback(null, task, kind)
