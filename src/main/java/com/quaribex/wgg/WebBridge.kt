package com.quaribex.wgg

import android.content.Context
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript channel exposing the pending-session queue and watch status to
 * the web app.
 *
 * Uses androidx.webkit.WebViewCompat.addWebMessageListener. It is
 * origin-gated — messages only flow from the allowed origins — and replies
 * via a JavaScriptReplyProxy rather than evaluateJavascript, avoiding
 * code-interpolation injection concerns.
 */
class WebBridge(
    private val context: Context,
    private val pending: PendingSessions,
    private val watchState: () -> Pair<String, List<String>>,
    private val onDiagnostics: () -> Unit = {},
    // Native Google sign-in, run by the host; it calls back with
    // (credential, errorMessage).
    private val onGoogleSignIn: (((String?, String?) -> Unit) -> Unit)? = null,
) {
    private var replyProxy: JavaScriptReplyProxy? = null

    /** Set when a review is requested: the next state sent to the page
     *  carries it, then it is reset. */
    var openReviewRequested = false

    /**
     * Attach the bridge to a WebView. Returns false when the WebView can't
     * carry web message listeners.
     */
    fun install(webView: WebView): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false
        }
        WebViewCompat.addWebMessageListener(
            webView, OBJECT_NAME, ALLOWED_ORIGINS,
        ) { _, message, sourceOrigin, isMainFrame, proxy ->
            if (!isMainFrame) return@addWebMessageListener
            if ("${sourceOrigin.scheme}://${sourceOrigin.host}" !in ALLOWED_ORIGINS) return@addWebMessageListener
            // Keeps the proxy of the page that last sent a message, so push() and
            // requestOpenReview() reach that page.
            replyProxy = proxy
            val data = message.data ?: return@addWebMessageListener
            handle(data, proxy)
        }
        return true
    }

    /**
     * Full navigation reloads the page, destroying injected JS. Forget the
     * stale proxy so the next message from the page re-pairs with it —
     * otherwise push() keeps posting replies into a dead page.
     */
    fun pageNavigated() {
        replyProxy = null
    }

    private fun handle(raw: String, proxy: JavaScriptReplyProxy) {
        // Messages that are not JSON objects are dropped without a reply.
        val msg = try { JSONObject(raw) } catch (e: Exception) { return }
        when (msg.optString("type")) {
            "list" -> {}
            "uploaded" -> {
                val at = msg.optString("recordedAt")
                if (at.isNotEmpty()) {
                    // The entry is marked as uploaded before it is dropped from the queue. An
                    // empty recordedAt leaves the queue untouched.
                    pending.markUploaded(at)
                    pending.remove(at)
                }
            }
            "discard" -> {
                val at = msg.optString("recordedAt")
                if (at.isNotEmpty()) pending.remove(at)
            }
            "diag" -> { onDiagnostics(); return } // never touches the queue
            "googleSignIn" -> {
                // Native Google sign-in requested by the page. Needs a host
                // that supports it; otherwise ignore the message.
                val signIn = onGoogleSignIn ?: return
                signIn { credential, error ->
                    val out = JSONObject().put("type", "google").put("from", msg.optString("from"))
                    if (credential != null) out.put("credential", credential)
                    if (error != null) out.put("error", error)
                    // The reply holds a credential, an error, or both. It says cancelled only when
                    // neither is present.
                    if (credential == null && error == null) out.put("cancelled", true)
                    // Replies through the proxy captured with this request rather than replyProxy.
                    // A failed post is ignored because the page may be gone.
                    try { proxy.postMessage(out.toString()) } catch (e: Exception) { /* gone */ }
                }
                return
            }
            else -> return
        }
        // After list, uploaded or discard, an empty queue also clears the session notification.
        if (pending.count == 0) SessionNotifier.clear(context)
        send(proxy, arrived = false)
    }

    /** Re-push current state to a live page so the web UI updates without a
     *  manual refresh. */
    fun push(arrived: Boolean) {
        replyProxy?.let { send(it, arrived) }
    }

    /** Ask the page to open its review view: re-sent now if a page is
     *  live, otherwise carried by the next state sent. */
    fun requestOpenReview() {
        openReviewRequested = true
        replyProxy?.let { send(it, arrived = false) }
    }

    private fun send(proxy: JavaScriptReplyProxy, arrived: Boolean) {
        val out = JSONObject()
        out.put("type", "sessions")
        out.put("sessions", sessionsJson())
        val (state, devices) = watchState()
        out.put("watch", JSONObject().put("state", state)
            .put("devices", JSONArray(devices)))
        out.put("openReview", openReviewRequested)
        out.put("arrived", arrived)
        out.put("appVersion", BuildConfigShim.versionName(context))
        out.put("googleSignIn", onGoogleSignIn != null)
        // The flag is cleared once it is copied into this message, even if the post below throws.
        // Only one message ever carries it.
        openReviewRequested = false
        try {
            proxy.postMessage(out.toString())
        } catch (e: Exception) {
            // Page navigated away mid-flight — reply proxy is gone; the next
            // message from the page re-establishes it.
        }
    }

    private fun sessionsJson(): JSONArray {
        val arr = JSONArray()
        for (obj in pending.all()) {
            try {
                val map = pending.asMap(obj)
                val deviceName = map[WatchLink.DEVICE_NAME_KEY] as? String
                val upload = SessionMapper.toUploadBody(map, deviceName)
                arr.put(
                    JSONObject()
                        .put("recordedAt", obj.opt("recorded_at")?.toString() ?: "")
                        .put("summary", SessionMapper.summarise(map))
                        .put("durationS", (map["duration_s"] as? Number)?.toLong() ?: 0L)
                        .put("jumpCount", (map["jump_count"] as? Number)?.toInt() ?: 0)
                        .put("deviceName", deviceName ?: "")
                        .put("body", upload),
                )
            } catch (e: Exception) {
                // A single malformed entry must not hide the whole queue.
            }
        }
        return arr
    }

    companion object {
        const val OBJECT_NAME = "WGGAndroid"

        // Both www and apex origins; incoming origins must match one exactly.
        val ALLOWED_ORIGINS: Set<String> = setOf(
            "https://app.example",
            "https://www.app.example",
        )
    }
}
