/*
 * Checks the messages the page exchanges with the app. These are the list reply built from
 * sessions held in PendingSessions, the uploaded and discard messages that change that set and the
 * notification, and which senders and page loads may receive replies and pushes.
 */
package com.quaribex.wgg

import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.quaribex.wgg.stubs.GarminConnectStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    /**
     * Writes sessions straight into preferences before the app starts, tagged with the device-name
     * key the app reads.
     */
    private fun held(vararg recordedAt: Int) =
        recordedAt.forEach { PendingSessions(app).add(watchSession(it) + (WatchLink.DEVICE_NAME_KEY to "Fenix 8")) }

    @Test
    fun pageMessages() {
        held(1754000000, 1754000100)
        SessionNotifier.sessionReady(app, 1500, 2)
        val started = AppUnderTest()

        val state = started.state()
        assertEquals("sessions", state.getString("type"))
        val first = state.getJSONArray("sessions").getJSONObject(0)
        assertEquals("1754000000", first.getString("recordedAt"))
        // 1500 s gives 25m 0s, and the counts come from watchSession's one jump and two track
        // points.
        assertEquals("25m 0s · 1 jumps · 0 HR samples · 2 track points", first.getString("summary"))
        assertEquals(1500, first.getLong("durationS"))
        assertEquals(1, first.getInt("jumpCount"))
        assertEquals("Fenix 8", first.getString("deviceName"))
        val map = PendingSessions(app).let { it.asMap(it.all()[0]) }
        // The page gets exactly the body SessionMapper builds from the held map.
        assertEquals(SessionMapper.toUploadBody(map, "Fenix 8").toString(), first.getJSONObject("body").toString())
        assertEquals("no_garmin_connect", state.getJSONObject("watch").getString("state"))
        assertEquals("1.0", state.getString("appVersion"))
        assertTrue(state.getBoolean("googleSignIn"))
        assertFalse(state.getBoolean("openReview") || state.getBoolean("arrived"))

        // An empty recordedAt matches no held session, so both are left.
        val unchanged = started.post("""{"type":"uploaded","recordedAt":""}""")!!
        assertEquals(2, unchanged.getJSONArray("sessions").length())

        val afterUpload = started.post("""{"type":"uploaded","recordedAt":"1754000000"}""")!!
        assertEquals(1, afterUpload.getJSONArray("sessions").length())
        assertTrue(PendingSessions(app).alreadyUploaded("1754000000"))
        // The notification stays while a session is still held.
        assertEquals(1, notifications().size)

        val afterDiscard = started.post("""{"type":"discard","recordedAt":"1754000100"}""")!!
        assertEquals(0, afterDiscard.getJSONArray("sessions").length())
        // Discarding removes a session without marking it uploaded, and once nothing is held the
        // notification goes away.
        assertFalse(PendingSessions(app).alreadyUploaded("1754000100"))
        assertTrue(notifications().isEmpty())

        assertNull(started.post("""{"type":"diag"}"""))
        assertTrue(started.dialogText()!!.startsWith("Connect IQ: no_garmin_connect"))
    }

    @Test
    fun pushReachesOnlyALivePageFromTheAllowedMainFrame() {
        val garmin = GarminConnectStandIn(app).install()
        val watch = GarminConnectStandIn.Watch(7, "Fenix 8", IQDeviceStatus.CONNECTED, 3)
        garmin.watches += watch
        val started = AppUnderTest()
        assertNull(started.post("""{"type":"list"}""", origin = "https://evil.example"))
        assertNull(started.post("""{"type":"list"}""", mainFrame = false))
        assertNull(started.post("""["list"]"""))
        assertEquals("sessions", started.post("""{"type":"list"}""", origin = "https://www.app.example")!!.getString("type"))

        garmin.send(watch, watchSession(1754000000))
        idle()
        assertTrue(started.page.replies.last().getBoolean("arrived"))

        // A new page load forgets the old page until it speaks again.
        shadowOf(started.web).webViewClient.onPageStarted(started.web, "https://app.example/spots", null)
        val replies = started.page.replies.size
        garmin.send(watch, watchSession(1754000100))
        idle()
        assertEquals(replies, started.page.replies.size)
        // The session is still held; only the push was skipped.
        assertEquals(2, started.state().getJSONArray("sessions").length())
    }
}
