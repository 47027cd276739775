/*
 * Hosts the web app in a full-screen WebView and joins it to the watch link, the pending-session
 * store and the phone's own services. onCreate first installs crash logging and the notification
 * channel, then builds WatchLink and WebBridge around one shared PendingSessions. New sessions
 * from the watch are pushed into the bridge, and the bridge reads watch state and device names
 * back through a lambda. Links to download paths go to the DownloadManager instead of the WebView,
 * and every page start is reported to the bridge. A notification tap, whether at launch or through
 * onNewIntent, asks the page to open its review.
 */
package com.quaribex.wgg

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

/**
 * Shows the web app full screen and joins it to the watch, the session queue and the phone.
 */
class MainActivity : Activity() {
    private lateinit var watchLink: WatchLink
    private lateinit var bridge: WebBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        SessionNotifier.ensureChannel(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        val pending = PendingSessions(this)
        // bridge is only assigned on the next line and is lateinit, so this callback throws if it
        // fires before then.
        watchLink = WatchLink(this, pending) { newSessions -> bridge.push(newSessions) }
        bridge = WebBridge(
            this, pending, { watchLink.state to watchLink.deviceNames },
            onDiagnostics = ::showDiagnostics,
            onGoogleSignIn = { done -> GoogleSignIn.start(this, done) },
        )

        val web = WebView(this)
        web.layoutParams = ViewGroup.LayoutParams(MATCH, MATCH)
        web.setBackgroundColor(getColor(R.color.wgg_bg))
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the URL itself, while true means it was
                // handed to ApkDownload instead.
                if (!ApkDownload.isDownload(request.url)) return false
                ApkDownload.start(this@MainActivity, request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                bridge.pageNavigated()
            }
        }
        web.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            ApkDownload.start(this, url, contentDisposition, mimeType)
        }
        setContentView(web)
        bridge.install(web)
        // The start page is the first entry of the allowed origins.
        web.loadUrl(WebBridge.ALLOWED_ORIGINS.first())

        watchLink.start()
        openReviewIfAsked(intent)
        UpdateCheck.run(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see this newest one.
        setIntent(intent)
        openReviewIfAsked(intent)
    }

    override fun onDestroy() {
        watchLink.stop()
        super.onDestroy()
    }

    /** The session notification's tap asks the page to open its review. */
    private fun openReviewIfAsked(intent: Intent?) {
        if (intent?.getBooleanExtra("open_watch_sessions", false) == true) bridge.requestOpenReview()
    }

    private fun showDiagnostics() {
        val crash = CrashLog.lastCrash(this)
        val dialog = AlertDialog.Builder(this)
            .setTitle("Diagnostics")
            .setMessage(watchLink.diagnostics() + (crash?.let { "\nLast crash: $it" } ?: ""))
            .setPositiveButton("OK", null)
        // The clear button is offered only when a crash is stored.
        if (crash != null) dialog.setNeutralButton("Clear crash") { _, _ -> CrashLog.clear(this) }
        dialog.show()
    }
}
