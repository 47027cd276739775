/*
 * Checks the update offer and the routing of downloads. UpdateServerStandIn answers UpdateCheck
 * with a JSON offer, and the check runs on a thread named wgg-update-check, which posts any dialog
 * to the main looper. Accepted offers and downloads from the page both end up as DownloadManager
 * requests. Each test sees whatever the server was last told to serve.
 */
package com.quaribex.wgg

import android.app.AlertDialog
import android.app.DownloadManager
import android.net.Uri
import android.webkit.WebResourceRequest
import com.quaribex.wgg.stubs.UpdateServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private fun offer(build: Long, url: String = "https://update-host.example/wgg.apk", status: String = "apk") =
        """{"appAndroidStatus":"$status","appAndroidApkBuild":$build,"appAndroidUrl":"$url"}"""

    /** Waits for the check that MainActivity (or a test) started, then shows what it posted. */
    private fun checked(): AlertDialog? {
        // Joining every thread with that name waits for the check to finish, and idle then runs
        // the dialog it posted.
        Thread.getAllStackTraces().keys.filter { it.name == "wgg-update-check" }.forEach { it.join() }
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun checkAgain(started: AppUnderTest): AlertDialog? {
        // The reset comes first so that a dialog left from an earlier check is not taken for a new
        // one.
        ShadowAlertDialog.reset()
        UpdateCheck.run(started.activity)
        return checked()
    }

    private fun downloads() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * Leaves the server answering 404, so the next test's start-up check offers nothing unless
     * that test serves an offer.
     */
    @After
    fun offerNothing() = UpdateServerStandIn.serve("{}", 404)

    @Test
    fun newerBuildOffersADownload() {
        UpdateServerStandIn.serve(offer(2))
        AppUnderTest()
        val dialog = checked()!!
        assertEquals("New WGG test version", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val request = shadowOf(downloads().getRequest(0))
        assertEquals("https://update-host.example/wgg.apk", request.uri.toString())
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        // The file is saved under a fixed name, not the URL's wgg.apk.
        assertTrue(request.destination.toString().endsWith("/WGG-android.apk"))
    }

    @Test
    fun laterSnoozesThatBuildAndOddAnswersOfferNothing() {
        UpdateServerStandIn.serve(offer(2))
        val started = AppUnderTest()
        // Later snoozes only build 2; build 3 is offered again.
        checked()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(checkAgain(started))
        UpdateServerStandIn.serve(offer(3))
        assertTrue(checkAgain(started) != null)

        // None of these shows a dialog: builds 1 and 0, a non-apk status, no offer at all, and a
        // plain-http URL.
        for (answer in listOf(offer(1), offer(0), offer(5, status = "store"), "{}",
            offer(5, url = "http://update-host.example/wgg.apk"))) {
            UpdateServerStandIn.serve(answer)
            // The answer is passed as the assertion message, so a failure names the offer that
            // showed a dialog.
            assertNull(answer, checkAgain(started))
        }
        UpdateServerStandIn.serve(offer(5), 500)
        assertNull(checkAgain(started))
    }

    @Test
    fun pageDownloadsGoToTheDownloadManager() {
        val started = AppUnderTest()
        val client = shadowOf(started.web).webViewClient
        fun opens(url: String) = client.shouldOverrideUrlLoading(started.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        assertFalse(opens("https://app.example/spots"))
        assertTrue(opens("https://app.example/download/track.gpx"))
        assertTrue(opens("https://files.example/builds/wgg.apk"))
        // This URL is handled, so it is not loaded in the page, yet it adds no download: only
        // three requests follow.
        assertTrue(opens("http://app.example/download/track.gpx"))
        // The page starts this download itself, and its file name comes from the
        // Content-Disposition header, not from the URL.
        shadowOf(started.web).downloadListener.onDownloadStart("https://app.example/export?id=4", "",
            "attachment; filename=\"session.csv\"", "text/csv", 10)
        assertEquals(3, downloads().requestCount)
        assertTrue(shadowOf(downloads().getRequest(0)).destination.toString().endsWith("/track.gpx"))
        assertTrue(shadowOf(downloads().getRequest(1)).destination.toString().endsWith("/WGG-android.apk"))
        val csv = shadowOf(downloads().getRequest(2))
        assertTrue(csv.destination.toString().endsWith("/session.csv"))
        assertEquals("text/csv", csv.mimeType)
    }
}
