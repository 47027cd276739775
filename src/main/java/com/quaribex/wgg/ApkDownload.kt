package com.quaribex.wgg

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast

/**
 * Downloads files the app is asked to fetch, such as its own update APK.
 */
object ApkDownload {

    /**
     * Enqueue a download through Android's DownloadManager, so it shows in
     * the Downloads list and the notification. Refuses anything that isn't
     * HTTPS.
     */
    fun start(context: Context, url: String, contentDisposition: String? = null,
              mimeType: String? = null) {
        val uri = Uri.parse(url)
        // Anything but HTTPS returns silently, with no toast and no download.
        if (uri.scheme != "https") return

        // Name it for what it is, not for whatever the URL decided to be
        val isApk = uri.path?.endsWith(".apk") == true
        // Every APK gets this one fixed name. Other files get a name guessed from the URL,
        // disposition and type.
        val name = if (isApk) "WGG-android.apk"
                   else URLUtil.guessFileName(url, contentDisposition, mimeType)
        // APKs always get the package-archive type. Other files keep the caller's type, which may
        // be null.
        val type = if (isApk) "application/vnd.android.package-archive" else mimeType

        try {
            val request = DownloadManager.Request(uri)
                .setTitle(if (isApk) "WGG test app" else name)
                .setDescription(if (isApk) "Tap when finished to install the update"
                                else "tracker.example")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, name)
            if (type != null) {
                request.setMimeType(type)
            }
            // If the service is missing, nothing is enqueued and no exception is thrown.
            context.getSystemService(DownloadManager::class.java)?.enqueue(request)
            Toast.makeText(context, "Downloading… see the notification",
                Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any exception while building or enqueueing the request ends here.
            Toast.makeText(context,
                "Download failed. Open tracker.example/get-the-app in Chrome instead.",
                Toast.LENGTH_LONG).show()
        }
    }

    /** True for paths under /download/ or ending in .apk. */
    fun isDownload(uri: Uri): Boolean {
        val p = uri.path ?: return false
        // Only the path is checked, so the host and query don't matter. For example, /download/x
        // and /files/a.apk both match.
        return p.startsWith("/download/") || p.endsWith(".apk")
    }
}
