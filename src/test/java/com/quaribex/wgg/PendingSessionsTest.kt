/*
 * Checks that held sessions and the uploaded set are stored in preferences, so a second
 * PendingSessions over the same app sees what the first one wrote.
 */
package com.quaribex.wgg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendingSessionsTest {
    @Test
    fun heldAndUploadedSessionsSurviveARestart() {
        val pending = PendingSessions(app)
        assertTrue(pending.add(watchSession(1754000000)))
        // This has the same recorded_at as the first add, so it is refused.
        assertFalse(pending.add(watchSession(1754000000)))
        assertTrue(pending.add(watchSession(1754000100)))
        pending.markUploaded("1754000100")
        pending.remove("1754000100")

        val reopened = PendingSessions(app)
        assertEquals(1, reopened.count)
        assertTrue(reopened.alreadyUploaded("1754000100"))
        assertFalse(reopened.alreadyUploaded("1754000000"))
        val held = reopened.asMap(reopened.all().single())
        assertEquals(2, SessionMapper.toUploadBody(held, null).getJSONArray("track").length())
        // The watch's Float values come back as Doubles because held sessions are stored as JSON
        // text and read back from it.
        assertEquals(listOf(51.5, -0.1, 3), (held["track"] as List<*>)[0])
    }
}
