package com.quaribex.wgg

import android.content.Context

/**
 * Reads the app's own version name, or an empty string if it can't.
 */
object BuildConfigShim {
    fun versionName(context: Context): String = try {
        // A null versionName and a failed lookup both give an empty string.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }
}
