// Stand-in for the credential provider's controller: hands a create-restore result to its callback.
package androidx.credentials.playservices.controllers.CreateRestoreCredential

object CredentialProviderCreateRestoreCredentialController {
    @JvmStatic fun deliverResult(callback: Function1<Any?, Any?>, result: Any?) {
        callback(result)
    }
}
