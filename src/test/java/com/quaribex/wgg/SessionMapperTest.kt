/*
 * Feeds hand-built watch maps to SessionMapper and checks the upload body and summary it derives,
 * including which malformed entries it drops.
 */
package com.quaribex.wgg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionMapperTest {
    @Test
    fun uploadBodyRules() {
        val watch = mapOf(
            "recorded_at" to 1000, "duration_s" to 90, "jump_count" to 5, "avg_jump_height_m" to 1.2,
            "track" to listOf(listOf(10.0, 20.0, 1), listOf(91.0, 20.0, 2), listOf(10.0, "x", 3),
                listOf(10.0, 20.0), listOf(11.0, 21.0, 4, 5)),
            "heart_rate_ms" to listOf(listOf(0, 120), listOf(1000, 250), listOf(-5, 100), listOf(2000, 130, 1)),
            "jumps" to listOf(mapOf("height" to 1.1, "t_offset_s" to 12.7), "not a jump"),
        )
        val body = SessionMapper.toUploadBody(watch, "Fenix 8")
        // Only the first and last track points survive; the others have latitude 91, a non-number,
        // or just two entries.
        assertEquals("[[10,20,1],[11,21,4,5]]", body.getJSONArray("track").toString())
        // Only [0,120] survives; the others have a rate of 250, a negative offset, or three
        // entries.
        assertEquals("[[0,120]]", body.getJSONArray("heartRateMs").toString())
        // 5 jumps × 1.2 m average = 6.0, and 90 s / 60 = 1.5 minutes.
        assertEquals(6.0, body.getDouble("totalJumpHeightM"), 1e-9)
        assertEquals(1.5, body.getDouble("durationMinutes"), 1e-9)
        // recorded_at 1000 s plus the 12.7 s offset, with the fraction dropped, is 1012 s, which
        // is 00:16:52. The "not a jump" string is skipped.
        assertEquals("1970-01-01T00:16:52Z", body.getJSONArray("jumps").getJSONObject(0).getString("occurredAt"))
        assertEquals(1, body.getJSONArray("jumps").length())
        assertEquals("garmin", body.getString("deviceManufacturer"))
        assertEquals("Fenix 8", body.getString("deviceModel"))
        assertEquals("4m 6s · 5 jumps · 4 HR samples · 5 track points",
            SessionMapper.summarise(watch + ("duration_s" to 246)))

        val lone = SessionMapper.toUploadBody(mapOf("track" to listOf(listOf(1.0, 2.0, 3.0)),
            "device_name" to "Venu", "jump_count" to 0, "avg_jump_height_m" to 1.0), "Fenix 8")
        // A single track point gives no track, and zero jumps give no totalJumpHeightM. The map's
        // device_name wins over the model passed in, and a blank model is left out.
        assertFalse(lone.has("track"))
        assertFalse(lone.has("totalJumpHeightM"))
        assertEquals("Venu", lone.getString("deviceModel"))
        assertFalse(SessionMapper.toUploadBody(emptyMap<String, Any>(), " ").has("deviceModel"))
        assertEquals("unknown length · 0 jumps · 0 HR samples · 0 track points", SessionMapper.summarise(emptyMap<String, Any>()))
    }
}
