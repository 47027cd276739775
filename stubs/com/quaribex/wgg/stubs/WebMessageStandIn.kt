// Stand-in for the Chromium WebView's web-message support (a renderer these machines lack), as
// Robolectric shadows of the two androidx.webkit calls that reach it, and a stand-in page that
// posts what its caller gives to the listener installed on a WebView and keeps the replies.
package com.quaribex.wgg.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.WeakHashMap
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @Implementation @JvmStatic
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        val listeners = WeakHashMap<WebView, WebViewCompat.WebMessageListener>()

        @Implementation @JvmStatic
        fun addWebMessageListener(
            webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) { listeners[webView] = listener }
    }
}

/** A page loaded in [webView]: what it posts reaches the installed listener; replies land in [replies]. */
class StandInPage(private val webView: WebView) {
    val replies = mutableListOf<JSONObject>()
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += JSONObject(message) }
        override fun postMessage(message: ByteArray) = postMessage(String(message))
    }

    fun post(message: String, origin: String = "https://app.example", mainFrame: Boolean = true) {
        ShadowWebViewCompat.listeners[webView]
            ?.onPostMessage(webView, WebMessageCompat(message), Uri.parse(origin), mainFrame, proxy)
    }
}
