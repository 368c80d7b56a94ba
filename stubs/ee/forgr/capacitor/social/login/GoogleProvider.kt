// Stand-in for the social-login plugin's Google provider: rejects a pending call with its error.
package ee.forgr.capacitor.social.login

import plugin.PendingCall

object GoogleProvider {
    @JvmStatic fun rejectCall(call: PendingCall, error: Exception) {
        call.reject(error.message, error)
    }
}
