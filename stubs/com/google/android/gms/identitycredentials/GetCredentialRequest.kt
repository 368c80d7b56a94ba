// Stand-in for the identity-credentials request: writes its data bundle into a parcel.
package com.google.android.gms.identitycredentials

import android.os.Bundle
import android.os.Parcel

class GetCredentialRequest(@JvmField val data: Bundle) {
    fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeBundle(data)
    }
}
