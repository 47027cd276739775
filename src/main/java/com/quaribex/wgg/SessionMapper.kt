/*
 * Turns a loosely typed session map from the watch into a JSONObject upload body, and also offers
 * a one-line text summary and the raw recorded start time. Most values are read through small
 * coercion helpers that accept any Number or non-blank String and return null otherwise, so a
 * missing or wrongly typed entry just leaves its key out of the body. Nested lists (track, phases,
 * pump times, heart-rate pairs, jumps) are filtered element by element. recorded_at is read once
 * and reused both for the body's timestamp and for each jump's occurredAt.
 */
package com.quaribex.wgg

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Maps the watch's per-session dictionary onto the JSON body used to upload a watch-synced session.
 */
object SessionMapper {

    /**
     * Multiplier from metres per second to knots; for example 5 m/s becomes about 9.72 knots.
     */
    private const val MS_TO_KNOTS = 1.94384

    /**
     * Builds the upload body for one session dict. [deviceName] is only used as the device model
     * when the session carries no device_name of its own.
     */
    fun toUploadBody(watch: Map<*, *>, deviceName: String?): JSONObject = JSONObject().apply {
        put("isWatchSync", true)
        str(watch["discipline"])?.let { put("discipline", it) }

        val recordedAtUnix = long(watch["recorded_at"])
        // When recorded_at is absent or not a number, the current wall-clock second is used so the
        // body still carries a timestamp; jump occurredAt values do not use this fallback.
        put("recordedAt", Instant.ofEpochSecond(recordedAtUnix ?: (System.currentTimeMillis() / 1000)).toString())

        (watch["track"] as? List<*>)?.let { points ->
            val arr = JSONArray()
            for (point in points) {
                val raw = point as? List<*> ?: continue
                // mapNotNull drops non-numeric entries, so comparing p.size to raw.size below
                // rejects any point holding a non-number; for example [lat, lon, "x"] gives size 2
                // against 3 and is skipped.
                val p = raw.mapNotNull { dbl(it) }
                // Keep only fully numeric points of 3 or 4 values with a finite, in-range lat/lon.
                if (p.size == raw.size && p.size in 3..4 &&
                    p[0].isFinite() && p[1].isFinite() &&
                    abs(p[0]) <= 90.0 && abs(p[1]) <= 180.0
                ) arr.put(JSONArray(p))
            }
            // A track with fewer than two surviving points is left out entirely.
            if (arr.length() >= 2) put("track", arr)
        }

        int(watch["jump_count"])?.let { put("jumpCount", it) }
        dbl(watch["max_jump_height_m"])?.let { put("maxJumpHeightM", it) }
        dbl(watch["avg_jump_height_m"])?.let {
            put("avgJumpHeightM", it)
            // The total is count times average; for example 4 jumps averaging 1.5 m give 6.0. It
            // is skipped when jump_count is missing or zero.
            val jumps = int(watch["jump_count"]) ?: 0
            if (jumps > 0) put("totalJumpHeightM", jumps * it)
        }
        // Max speed arrives in m/s; the upload body wants knots.
        dbl(watch["max_speed_ms"])?.let { put("maxSpeedKnots", it * MS_TO_KNOTS) }
        dbl(watch["total_distance_m"])?.let { put("distanceKm", it / 1000.0) } // meters -> km
        // Whole seconds are divided as a double, so 90 s becomes 1.5 minutes.
        long(watch["duration_s"])?.let { put("durationMinutes", it / 60.0) }
        int(watch["avg_heart_rate"])?.let { put("avgHeartRate", it) }
        int(watch["max_heart_rate"])?.let { put("maxHeartRate", it) }
        int(watch["total_calories"])?.let { put("totalCalories", it) }
        int(watch["pump_count"])?.let { put("pumpCount", it) }
        int(watch["possible_wipeout_count"])?.let { put("possibleWipeoutCount", it) }
        int(watch["run_count"])?.let { put("runCount", it) }
        int(watch["successful_run_count"])?.let { put("successfulRunCount", it) }

        (watch["phase_json"] as? List<*>)?.let { segments ->
            val arr = JSONArray()
            for (item in segments) {
                val seg = item as? Map<*, *> ?: continue
                val obj = JSONObject()
                int(seg["startT"])?.let { obj.put("startT", it) }
                int(seg["endT"])?.let { obj.put("endT", it) }
                str(seg["phase"])?.let { obj.put("phase", it) }
                // A segment with none of startT, endT or phase is dropped rather than sent as an
                // empty object.
                if (obj.length() > 0) arr.put(obj)
            }
            if (arr.length() > 0) put("phaseJson", arr)
        }

        (watch["pump_events_ms"] as? List<*>)?.let { pumps ->
            val arr = JSONArray()
            // int() truncates fractional numbers toward zero, so 1200.9 becomes 1200.
            for (t in pumps) int(t)?.let { arr.put(it) }
            if (arr.length() > 0) put("pumpEventsMs", arr)
        }

        (watch["heart_rate_ms"] as? List<*>)?.let { samples ->
            val arr = JSONArray()
            for (pair in samples) {
                // Non-numeric entries are removed before the size check, so [t, "x"] shrinks to
                // one element and fails it.
                val p = (pair as? List<*>)?.mapNotNull { int(it) } ?: continue
                // Only [time, bpm] pairs with non-negative time and bpm from 1 to 249 are kept;
                // for example [5000, 0] and [5000, 250] are dropped.
                if (p.size == 2 && p[0] >= 0 && p[1] in 1..249) arr.put(JSONArray(listOf(p[0], p[1])))
            }
            if (arr.length() > 0) put("heartRateMs", arr)
        }

        // Device identity: prefer the session's own device_name, fall back to the sync-time
        // device name; nothing is reported when both are missing or blank.
        val devModel = str(watch["device_name"]) ?: deviceName
        if (!devModel.isNullOrBlank()) {
            // The manufacturer default applies only when a model is being reported; without a
            // model, neither key is written.
            put("deviceManufacturer", str(watch["device_manufacturer"]) ?: "garmin")
            put("deviceModel", devModel)
        }
        // Cap the length of the watch-reported version strings.
        str(watch["app_version"])?.let { put("watchAppVersion", it.take(40)) }
        str(watch["firmware"])?.let { put("watchFirmware", it.take(60)) }

        (watch["jumps"] as? List<*>)?.let { jumps ->
            val arr = JSONArray()
            for (item in jumps) {
                val j = item as? Map<*, *> ?: continue
                val obj = JSONObject()
                dbl(j["height"])?.let { obj.put("heightM", it) }
                dbl(j["airtime"])?.let { obj.put("airtimeS", it) }
                dbl(j["landingImpactG"])?.let { obj.put("landingImpactG", it) }
                int(j["heartRate"])?.let { obj.put("heartRate", it) }
                str(j["trickType"])?.let { obj.put("trickType", it) }
                int(j["rotationCount"])?.let { obj.put("rotationCount", it) }
                (j["invertedPossible"] as? Boolean)?.let { obj.put("invertedPossible", it) }
                str(j["rotationDirection"])?.let { obj.put("rotationDirection", it) }
                (j["curveRaw"] as? List<*>)?.takeIf { it.isNotEmpty() }?.let { obj.put("curveRaw", toJsonValue(it)) }
                dbl(j["t_offset_s"])?.let { offset ->
                    if (recordedAtUnix != null) {
                        // The offset is truncated toward zero, so 12.8 s adds 12 s; occurredAt is
                        // omitted when recorded_at was absent rather than using the current time.
                        obj.put("occurredAt", Instant.ofEpochSecond(recordedAtUnix + offset.toLong()).toString())
                    }
                }
                // Unlike phase segments, a jump map is appended even if none of its fields parsed,
                // so there is one entry per map.
                arr.put(obj)
            }
            // The jumps key is written even when the array is empty, as long as the source value
            // was a list.
            put("jumps", arr)
        }
    }

    /**
     * Uses the same numeric coercion as the body's timestamp, returning null when the key is
     * missing or not a number.
     */
    fun recordedAtOf(watch: Map<*, *>): Long? = long(watch["recorded_at"])

    fun summarise(watch: Map<*, *>): String {
        // For example, 125 s renders as "2m 5s".
        val dur = long(watch["duration_s"])?.let { "${it / 60}m ${it % 60}s" } ?: "unknown length"
        val jumps = int(watch["jump_count"]) ?: 0
        // These counts are raw list sizes, including entries toUploadBody filters out, so they can
        // exceed what is uploaded.
        val hr = (watch["heart_rate_ms"] as? List<*>)?.size ?: 0
        val gps = (watch["track"] as? List<*>)?.size ?: 0
        return "$dur · $jumps jumps · $hr HR samples · $gps track points"
    }

    /** Recursively converts a dictionary/array value into the org.json types
     * JSONObject/JSONArray, leaving other values alone and mapping null to JSONObject.NULL. */
    private fun toJsonValue(value: Any?): Any = when (value) {
        is Map<*, *> -> JSONObject().apply {
            // Keys are stringified with toString, so non-string keys become their text form.
            for ((k, v) in value) put(k.toString(), toJsonValue(v))
        }
        is List<*> -> JSONArray().apply {
            for (item in value) put(toJsonValue(item))
        }
        else -> value ?: JSONObject.NULL
    }

    /**
     * These helpers accept any Number subtype; int and long truncate fractional values, and str
     * treats blank strings like missing ones.
     */
    private fun dbl(v: Any?): Double? = (v as? Number)?.toDouble()
    private fun int(v: Any?): Int? = (v as? Number)?.toInt()
    private fun long(v: Any?): Long? = (v as? Number)?.toLong()
    private fun str(v: Any?): String? = (v as? String)?.takeIf { it.isNotBlank() }
}
