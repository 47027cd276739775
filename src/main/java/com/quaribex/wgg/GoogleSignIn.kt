package com.quaribex.wgg

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sign in with Google through the Credential Manager.
 */
object GoogleSignIn {

    /**
     * The Web client ID the ID token is requested for.
     */
    private const val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Opens the system account picker and hands back a Google ID token, or
     * an error message; both are null if the person cancelled.
     */
    fun start(
        activity: Activity,
        done: (idToken: String?, error: String?) -> Unit,
    ) {
        val option = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        // Runs on the main thread, so done is called there. This scope belongs to no lifecycle, so
        // leaving the activity doesn't cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            // Catch order matters: both specific exceptions must come before their parent
            // GetCredentialException, or they would never be reached.
            try {
                // getCredential suspends while the account picker is open.
                val result = CredentialManager.create(activity)
                    .getCredential(activity, request)
                val credential = result.credential
                // Only a custom credential of the Google ID token type carries a token. Anything
                // else is reported as an error, not as a cancel.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val google = GoogleIdTokenCredential.createFrom(credential.data)
                    done(google.idToken, null)
                } else {
                    done(null, "Google did not return a sign-in. Try the email link instead.")
                }
            } catch (e: GetCredentialCancellationException) {
                done(null, null)   // they chose not to — not an error worth telling them about
            } catch (e: NoCredentialException) {
                done(null, "No Google account on this phone. Add one in Android Settings, " +
                    "or use the email link.")
            } catch (e: GetCredentialException) {
                // e.type is a dotted name, and only the part after the last dot is shown, e.g.
                // "a.b.TYPE_X" gives "TYPE_X".
                done(null, "Google sign-in isn't available right now " +
                    "(${e.type.substringAfterLast('.')}). Use the email link instead.")
            } catch (e: Exception) {
                // Catches every other exception, including one thrown by createFrom.
                done(null, "Google sign-in failed (${e.javaClass.simpleName}). " +
                    "Use the email link instead.")
            }
        }
    }
}
