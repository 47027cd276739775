package com.quaribex.wgg

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sessions that arrived from the watch and wait on this phone until the web app uploads them,
 * keyed by their recorded_at. Kept in preferences, so they survive the app being closed.
 */
class PendingSessions(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("wgg_pending", Context.MODE_PRIVATE)

    val count: Int
        get() = held().length()

    /** Holds [session]; false when it has no recorded_at or one with its key is already held. */
    fun add(session: Map<*, *>): Boolean {
        val key = SessionMapper.recordedAtOf(session)?.toString() ?: return false
        val held = held()
        if (held.has(key)) return false
        held.put(key, JSONObject(session))
        prefs.edit().putString(KEY_HELD, held.toString()).apply()
        return true
    }

    fun alreadyUploaded(recordedAt: String): Boolean =
        recordedAt in prefs.getStringSet(KEY_UPLOADED, emptySet())!!

    fun markUploaded(recordedAt: String) {
        val uploaded = prefs.getStringSet(KEY_UPLOADED, emptySet())!! + recordedAt
        prefs.edit().putStringSet(KEY_UPLOADED, uploaded).apply()
    }

    fun remove(recordedAt: String) {
        val held = held()
        held.remove(recordedAt)
        prefs.edit().putString(KEY_HELD, held.toString()).apply()
    }

    /** The held sessions, oldest first, each with its "recorded_at". */
    fun all(): List<JSONObject> {
        val held = held()
        return held.keys().asSequence().map { held.getJSONObject(it) }.toList()
    }

    /** A held session as SessionMapper reads it: objects as maps, arrays as lists. */
    fun asMap(obj: JSONObject): Map<String, Any?> =
        obj.keys().asSequence().associateWith { plain(obj.get(it)) }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> asMap(value)
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun held() = JSONObject(prefs.getString(KEY_HELD, null) ?: "{}")

    private companion object {
        const val KEY_HELD = "held"
        const val KEY_UPLOADED = "uploaded"
    }
}
