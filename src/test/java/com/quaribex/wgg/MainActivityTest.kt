/*
 * Checks MainActivity's start-up and the state the page reads through AppUnderTest. It covers what
 * the WebView loads, how a notification tap sets an openReview flag that is read only once, and
 * how a crash kept from an earlier run shows in the diagnostics dialog until it is cleared.
 */
package com.quaribex.wgg

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsTheWebAppOnTheWggBackground() {
        val started = AppUnderTest()
        assertEquals("https://app.example", shadowOf(started.web).lastLoadedUrl)
        assertEquals(0xFF0B1F33.toInt(), shadowOf(started.web).backgroundColor)
        // Garmin Connect is not installed in this test, which gives that watch state.
        assertEquals("no_garmin_connect", started.state().getJSONObject("watch").getString("state"))
    }

    @Test
    fun notificationTapAsksThePageToOpenItsReviewOnce() {
        SessionNotifier.sessionReady(app, 600, 1)
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        val started = AppUnderTest(tap)
        // The first read uses up the flag, so the next list reply reports false.
        assertTrue(started.state().getBoolean("openReview"))
        assertFalse(started.state().getBoolean("openReview"))

        // The tap on a running app reaches it as a new intent, and the live page at once.
        started.controller.newIntent(Intent(tap))
        idle()
        assertTrue(started.page.replies.last().getBoolean("openReview"))
        assertFalse(started.state().getBoolean("openReview"))
    }

    @Test
    fun keptCrashShowsInDiagnosticsUntilCleared() {
        AppUnderTest().controller.destroy()
        // The exception goes uncaught on a separate thread after the first activity is gone, and
        // the next start finds it kept.
        thread { throw IllegalStateException("watch parser broke") }.join()

        val started = AppUnderTest()
        // diag answers with a dialog instead of a reply, so post returns null.
        assertNull(started.post("""{"type":"diag"}"""))
        assertTrue(started.dialogText()!!.contains("IllegalStateException: watch parser broke"))
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(CrashLog.lastCrash(app))
        started.post("""{"type":"diag"}""")
        assertFalse(started.dialogText()!!.contains("watch parser broke"))
    }
}
