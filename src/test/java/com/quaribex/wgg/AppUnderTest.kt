package com.quaribex.wgg

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.quaribex.wgg.stubs.StandInPage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** MainActivity started as the launcher starts it, with the stand-in page it shows. */
class AppUnderTest(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val page = StandInPage(web)

    init { idle() }

    /** Posts [message] from the page; returns the reply it got, if any. */
    fun post(message: String, origin: String = "https://app.example", mainFrame: Boolean = true): JSONObject? {
        val before = page.replies.size
        page.post(message, origin, mainFrame)
        idle()
        return page.replies.getOrNull(before)
    }

    fun state() = post("""{"type":"list"}""")!!

    /** The message of the dialog shown last, if any. */
    fun dialogText() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }
}

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
