/*
 * Carries a request bundle and writes it into a parcel as a bundle.
 */
package app.credential

import android.os.Bundle
import android.os.Parcel

class RestoreCredentialRequest(@JvmField val data: Bundle) {
    fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeBundle(data)
    }
}
