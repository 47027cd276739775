/*
 * Compares the installed app's version code with a build number advertised as JSON by a remote
 * endpoint, and offers a download when the remote build is newer. run does the network fetch and
 * the snooze check on a daemon background thread and switches to the UI thread only to show the
 * dialog, whose Download button hands the URL to ApkDownload.start. Choosing Later stores the
 * build and the time in private SharedPreferences, so that exact build stays quiet for a day while
 * any other build is offered at once.
 */
package com.quaribex.wgg

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Checks whether a newer TEST build is available with one anonymous GET
 * against the site-content endpoint, and offers to download it.
 */
object UpdateCheck {

    private const val SITE_CONTENT =
        "https://update-host.example/site-content"
    private const val PREFS = "wgg_update"
    private const val KEY_SNOOZED_BUILD = "snoozed_build"
    private const val KEY_SNOOZED_AT = "snoozed_at"
    /**
     * 24 × 60 × 60 = 86,400 as Int, then × 1000L gives 86,400,000 ms as a Long, one day.
     */
    private const val SNOOZE_MS = 24 * 60 * 60 * 1000L

    fun thisBuild(context: Context): Long {
        val info: PackageInfo =
            context.packageManager.getPackageInfo(context.packageName, 0)
        // The long version code is compared directly with the remote build number, so both must
        // use the same numbering.
        return PackageInfoCompat.getLongVersionCode(info)
    }

    fun run(activity: Activity) {
        thread(isDaemon = true, name = "wgg-update-check") {
            // Any network or JSON exception is turned into null, just like "no apk advertised",
            // and the thread ends silently with no retry.
            val remote = try { fetch() } catch (e: Exception) { null } ?: return@thread
            val thisBuildNumber = thisBuild(activity)
            // An equal build is also skipped, so only a strictly higher remote build reaches the
            // dialog.
            if (remote.first <= thisBuildNumber) return@thread

            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val snoozedBuild = prefs.getLong(KEY_SNOOZED_BUILD, 0)
            val snoozedAt = prefs.getLong(KEY_SNOOZED_AT, 0)
            // The snooze holds only for the exact build and under a day: with 105 snoozed at time
            // T, 105 is suppressed at T+23h but shown at T+25h, and 106 is shown at once. The
            // default 0 never matches, because fetch rejects builds ≤ 0.
            if (snoozedBuild == remote.first &&
                System.currentTimeMillis() - snoozedAt < SNOOZE_MS
            ) return@thread

            activity.runOnUiThread {
                // The activity may have closed while the fetch ran, and a dialog cannot be shown
                // on a finishing or destroyed activity.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("New WGG test version")
                    .setMessage(
                        "A newer version of the WGG test app is ready. Download it, " +
                            "open the file and tap Update. Your sign-in and any sessions " +
                            "waiting on this phone are kept."
                    )
                    .setPositiveButton("Download") { _, _ ->
                        ApkDownload.start(activity, remote.second)
                    }
                    .setNegativeButton("Later") { _, _ ->
                        prefs.edit()
                            .putLong(KEY_SNOOZED_BUILD, remote.first)
                            .putLong(KEY_SNOOZED_AT, System.currentTimeMillis())
                            .apply()
                    }
                    .show()
            }
        }
    }

    /** Returns (build, url) when the site advertises a direct-install android apk, else null. */
    private fun fetch(): Pair<Long, String>? {
        val conn = (URL(SITE_CONTENT).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            // Any status other than 200, redirects included, counts as no update.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            if (root.optString("appAndroidStatus") != "apk") return null
            val build = root.optLong("appAndroidApkBuild", 0)
            val url = root.optString("appAndroidUrl", "")
            // Only a positive build with an https URL is offered. Anything else yields null.
            if (build <= 0 || !url.startsWith("https://")) return null
            return build to url
        } finally {
            // Runs on every return path, including the early nulls and exceptions.
            conn.disconnect()
        }
    }
}
