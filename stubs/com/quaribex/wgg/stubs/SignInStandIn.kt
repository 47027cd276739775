// Stand-in for the sign-in service behind Credential Manager: the system's credential service,
// which Robolectric's Android has no provider behind. A Robolectric shadow of the framework's
// android.credentials.CredentialManager, which androidx.credentials reaches on this Android
// version, answers with what its caller gives.
package com.quaribex.wgg.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class SignInStandIn {
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        when (val given = answer) {
            is Credential -> callback.onResult(GetCredentialResponse(given))
            is GetCredentialException -> callback.onError(given)
            else -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL))
        }
    }

    companion object {
        /** The answer: a Credential, or the GetCredentialException raised; null is no account on the phone. */
        @Volatile var answer: Any? = null

        fun signedIn(account: String, idToken: String) {
            val google = GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken).build()
            answer = Credential(google.type, google.data)
        }
    }
}
