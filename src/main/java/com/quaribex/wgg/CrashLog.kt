package com.quaribex.wgg

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the last uncaught crash in preferences, so the app can show it later.
 */
object CrashLog {
    private const val KEY = "last_crash"

    fun install(context: Context) {
        // Uses the application context so the handler holds on to no activity.
        val app = context.applicationContext
        // The previous handler still gets the crash after it is saved, so normal termination goes
        // ahead.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Time only, with no date, e.g. "14:03:07 on main".
                val stamp = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
                app.getSharedPreferences("wgg", Context.MODE_PRIVATE).edit()
                    .putString(KEY, "$stamp on ${thread.name}\n$trace")
                    .commit()   // commit, not apply — the process is about to die
            } catch (e: Throwable) {
                // Reporting the crash must never be the reason it is lost
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Null when nothing is stored. Otherwise the first 14 lines at most.
     */
    fun lastCrash(context: Context): String? =
        context.getSharedPreferences("wgg", Context.MODE_PRIVATE).getString(KEY, null)
            ?.lines()?.take(14)?.joinToString("\n")   // enough to see where, not a novel

    fun clear(context: Context) {
        context.getSharedPreferences("wgg", Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
