/*
 * Runs the watch path end to end through GarminConnectStandIn, which the Connect IQ SDK binds to.
 * A session the watch sends is acked with its recorded_at, held, notified, and pushed to a page
 * that has spoken. Re-sends, uploaded sessions and sessions without recorded_at follow the rules
 * in watchLinkRules. serializationRules pins down the serializer's round trip and the type it
 * picks for a number.
 */
package com.quaribex.wgg

import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.garmin.android.connectiq.IQMessageHelper
import com.garmin.monkeybrains.serialization.MonkeyDouble
import com.garmin.monkeybrains.serialization.MonkeyFloat
import com.garmin.monkeybrains.serialization.MonkeyInt
import com.garmin.monkeybrains.serialization.MonkeyLong
import com.garmin.monkeybrains.serialization.MonkeyType
import com.garmin.monkeybrains.serialization.Serializer
import com.quaribex.wgg.stubs.GarminConnectStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A session dictionary as the watch sends it. */
fun watchSession(recordedAt: Int?) = hashMapOf<Any?, Any?>(
    "recorded_at" to recordedAt, "duration_s" to 1500, "jump_count" to 1,
    "track" to listOf(listOf(51.5f, -0.1f, 3), listOf(51.6f, -0.2f, 4)),
    "jumps" to listOf(mapOf("height" to 1.5f, "t_offset_s" to 12.5f)),
)

@RunWith(RobolectricTestRunner::class)
class WatchSyncTest {
    // A new instance is installed before each test, so its watches and received lists start empty.
    private lateinit var garmin: GarminConnectStandIn
    // A connected watch with WGG version 3 installed.
    private val watch = GarminConnectStandIn.Watch(7, "Forerunner 965", IQDeviceStatus.CONNECTED, 3)

    @Before
    fun pairWatch() {
        garmin = GarminConnectStandIn(app).install()
        garmin.watches += watch
    }

    @Test
    fun sessionFromTheWatchIsHeldAckedNotifiedAndPushed() {
        val started = AppUnderTest()
        // A push reaches the page only after the page has spoken, so it lists once first.
        started.state()
        garmin.send(watch, watchSession(1754000000))
        idle()

        assertEquals(listOf(mapOf("ack" to 1754000000)), garmin.received)
        // duration_s 1500 is reported as 25 min.
        assertEquals("A 25 min session arrived from your watch. Tap to add a spot and upload it.",
            notifications().single().extras.getString("android.text"))
        val pushed = started.page.replies.last()
        assertTrue(pushed.getBoolean("arrived"))
        val held = pushed.getJSONArray("sessions").getJSONObject(0)
        assertEquals("1754000000", held.getString("recordedAt"))
        assertEquals("Forerunner 965", held.getString("deviceName"))
    }

    @Test
    fun watchLinkRules() {
        // A second watch, not connected and without WGG, so both status texts and both install
        // states can be checked.
        garmin.watches += GarminConnectStandIn.Watch(8, "Venu", IQDeviceStatus.NOT_CONNECTED, null)
        val started = AppUnderTest()
        val watchState = started.state().getJSONObject("watch")
        assertEquals("ready", watchState.getString("state"))
        assertEquals("""["Forerunner 965 (connected)","Venu (not connected)"]""", watchState.getJSONArray("devices").toString())
        started.post("""{"type":"diag"}""")
        assertTrue(started.dialogText()!!.contains("Forerunner 965 — CONNECTED — WGG on watch: installed (v3)"))
        assertTrue(started.dialogText()!!.contains("Venu — NOT_CONNECTED — WGG on watch: NOT installed"))

        // A re-send is acked again, but neither held twice nor notified again.
        garmin.send(watch, watchSession(1754000000))
        idle()
        // Clearing the notification shows that the next re-send does not raise a new one.
        SessionNotifier.clear(app)
        garmin.send(watch, watchSession(1754000000))
        idle()
        assertEquals(2, garmin.received.size)
        assertEquals(1, started.state().getJSONArray("sessions").length())
        assertTrue(notifications().isEmpty())

        // Once uploaded, a re-send is only acked.
        started.post("""{"type":"uploaded","recordedAt":"1754000000"}""")
        garmin.send(watch, watchSession(1754000000))
        idle()
        assertEquals(3, garmin.received.size)
        assertEquals(0, started.state().getJSONArray("sessions").length())
        assertTrue(notifications().isEmpty())

        // Without recorded_at a session is neither held nor acked.
        garmin.send(watch, watchSession(null))
        idle()
        assertEquals(3, garmin.received.size)
        assertEquals(0, started.state().getJSONArray("sessions").length())

        // A status broadcast on its own updates the device text the page reads.
        garmin.setStatus(watch, IQDeviceStatus.NOT_CONNECTED)
        idle()
        assertEquals("Forerunner 965 (not connected)",
            started.state().getJSONObject("watch").getJSONArray("devices").getString(0))
    }

    @Test
    fun serializationRules() {
        val message = watchSession(1754000000) + ("raw" to byteArrayOf(1, -2, 3))
        val decoded = Serializer.deserialize(Serializer.serialize(message)).map { IQMessageHelper.convertToJava(it) }
        // The byte array comes back as a list of Bytes, and everything else round-trips unchanged.
        assertEquals(listOf(watchSession(1754000000) + ("raw" to listOf<Byte>(1, -2, 3))), decoded)

        // A Long that fits in 32 bits becomes MonkeyInt and one past Int.MAX_VALUE becomes
        // MonkeyLong. Passing false gives MonkeyLong even when the value fits.
        assertTrue(MonkeyType.fromJava(Int.MAX_VALUE.toLong()) is MonkeyInt)
        assertTrue(MonkeyType.fromJava(Int.MAX_VALUE + 1L) is MonkeyLong)
        assertTrue(MonkeyType.fromJava(Int.MAX_VALUE.toLong(), false) is MonkeyLong)
        // A Double is not always kept as MonkeyDouble.
        assertTrue(MonkeyType.fromJava(0.1) is MonkeyFloat)
        assertTrue(MonkeyType.fromJava(123456789.0) is MonkeyDouble)
        // A one-byte input yields null rather than an exception.
        assertNull(MonkeyType.deserialize(byteArrayOf(42)))
    }
}
