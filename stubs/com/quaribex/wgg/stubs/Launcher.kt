// The app's start: Robolectric is its Android host. Installs the stand-ins, starts MainActivity,
// lets its looper run and prints what the screen shows. Run by the README's start command; what
// the watch, its session and the update server hold come from -D settings (see README).
package com.quaribex.wgg.stubs

import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.quaribex.wgg.MainActivity
import com.quaribex.wgg.PendingSessions
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val garmin = GarminConnectStandIn(app).install()
        System.getProperty("wgg.watch")?.let {
            garmin.watches += GarminConnectStandIn.Watch(1, it, IQDeviceStatus.CONNECTED, Integer.getInteger("wgg.watchApp"))
        }
        System.getProperty("wgg.siteContent")?.let { UpdateServerStandIn.serve(it) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val page = StandInPage(web)
        page.post("""{"type":"list"}""")
        System.getProperty("wgg.session")?.let { session ->
            garmin.send(garmin.watches.first(), PendingSessions(app).asMap(JSONObject(session)))
        }
        // The update check runs on its own thread; its dialog is posted to the looper.
        Thread.getAllStackTraces().keys.filter { it.name == "wgg-update-check" }.forEach { it.join() }
        shadowOf(Looper.getMainLooper()).idle()

        println("URL loaded: " + shadowOf(web).lastLoadedUrl)
        println("Page's last state: " + page.replies.lastOrNull()?.toString(2))
        garmin.received.forEach { println("Sent to the watch: $it") }
        ShadowAlertDialog.getLatestAlertDialog()?.let { dialog ->
            println("Dialog: " + shadowOf(dialog).title + " — " + shadowOf(dialog).message)
        }
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            println("Notification: " + it.notification.extras.getString("android.title") + " — " +
                it.notification.extras.getCharSequence("android.text"))
        }
    }
}
