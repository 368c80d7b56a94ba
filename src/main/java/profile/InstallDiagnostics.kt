/*
 * Receives install results, and a notice once diagnostics are compressed.
 */
package profile

import java.io.Serializable

interface InstallDiagnostics {
    fun onInstallResult(resultCode: Int, response: Serializable?)

    fun onDiagnosticCompressed()
}
