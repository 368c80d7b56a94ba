/*
 * Carries a request bundle and writes it into a parcel as a bundle.
 */
package app.request

import android.os.Bundle
import android.os.Parcel

class CallRequest(@JvmField val data: Bundle) {
    fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeBundle(data)
    }
}
