/*
 * Drives Google sign-in through the page bridge. Each test sets SignInStandIn.answer, which the
 * shadowed CredentialManager hands back, then posts a googleSignIn message and reads the one reply
 * the page got. Depending on that answer, the reply carries a token, a cancelled flag or an error
 * text.
 */
package com.quaribex.wgg

import android.credentials.Credential
import android.credentials.GetCredentialException
import android.os.Bundle
import com.quaribex.wgg.stubs.SignInStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private lateinit var started: AppUnderTest

    @Before
    fun start() {
        started = AppUnderTest()
    }

    /**
     * The reply echoes the "from" value it was sent with, and tokenReachesThePage checks this.
     */
    private fun signIn() = started.post("""{"type":"googleSignIn","from":"login"}""")!!

    @Test
    fun tokenReachesThePage() {
        SignInStandIn.signedIn("rider@example.com", "id-token-1")
        val reply = signIn()
        assertEquals("google", reply.getString("type"))
        assertEquals("login", reply.getString("from"))
        assertEquals("id-token-1", reply.getString("credential"))
    }

    @Test
    fun otherAnswers() {
        // A user cancel gives cancelled=true and no error, unlike the failures that follow.
        SignInStandIn.answer = GetCredentialException(GetCredentialException.TYPE_USER_CANCELED)
        val cancelled = signIn()
        assertTrue(cancelled.getBoolean("cancelled"))
        assertFalse(cancelled.has("error"))

        // Null means no account, so SignInStandIn raises TYPE_NO_CREDENTIAL and the page gets this
        // error.
        SignInStandIn.answer = null
        assertTrue(signIn().getString("error").startsWith("No Google account on this phone."))
        // A password credential is not a Google ID token, so the page is told no sign-in came
        // back.
        SignInStandIn.answer = Credential("android.credentials.TYPE_PASSWORD_CREDENTIAL", Bundle())
        assertTrue(signIn().getString("error").startsWith("Google did not return a sign-in."))
        SignInStandIn.answer = GetCredentialException(GetCredentialException.TYPE_UNKNOWN)
        assertEquals("Google sign-in isn't available right now (TYPE_UNKNOWN). Use the email link instead.",
            signIn().getString("error"))
    }
}
