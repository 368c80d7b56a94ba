/*
 * Client-side binder plumbing. A BinderProxy stamps each outgoing parcel with its descriptor in
 * obtainData, and the transact methods send that parcel and always recycle it. The GmsClient
 * subclasses map a connected binder to such a proxy. ApiCallback is the binder handed to the far
 * side, and its one incoming transaction settles a TaskCompletion. ParcelWriter writes the null
 * flag that the far side reads before a value.
 */
package app.binder

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import app.tasks.TaskCompletion
import com.google.android.gms.common.internal.GmsClient

/** The client side of a remote interface: its descriptor and the remote binder. */
open class BinderProxy(@JvmField val remote: IBinder, @JvmField val descriptor: String) {
    /** A parcel that already holds the interface token. */
    fun obtainData(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /**
     * There is no reply parcel, and data is recycled even if transact throws, so the caller must
     * not reuse it.
     */
    fun transactOneway(data: Parcel, code: Int) {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }

    /** Waits for the reply and rethrows an exception the far side wrote into it. */
    fun transact(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            // Rethrows a remote failure before the finally recycles both parcels.
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

class ApiClient(binder: IBinder) : GmsClient(binder) {
    override fun createService(binder: IBinder): Any = ApiServiceProxy(binder)
}

class ApiServiceProxy(remote: IBinder) : BinderProxy(remote, "com.google.android.gms.common.internal.service.IApiService")

class ApiRequest(@JvmField val requestId: String)

/**
 * A binder the far side calls back once: an exception written in the call fails the task, else the
 * task completes with the string that follows.
 */
open class ApiCallback(val request: ApiRequest?, private val task: TaskCompletion, val kind: Int) : Binder() {
    /**
     * Every code is handled the same way and true is always returned; a written exception or a
     * failed read goes to setException.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        try {
            data.readException()
            task.setResult(data.readString())
        } catch (e: Exception) {
            task.setException(e)
        }
        return true
    }
}

object OptionsProvider {
    @JvmStatic fun defaults(): Bundle = Bundle()
}

object ParcelWriter {
    /** Writes 0 for null, else 1 and the parcelable. */
    @JvmStatic fun writeTyped(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
