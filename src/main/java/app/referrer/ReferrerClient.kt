/*
 * Reads the install-referrer details, then ends the connection.
 */
package app.referrer

import com.android.installreferrer.api.ReferrerDetails

/** A connection to the install-referrer service. */
interface ReferrerClient {
    fun getInstallReferrer(): ReferrerDetails

    fun endConnection()
}
