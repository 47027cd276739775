// Stand-in for Garmin Connect Mobile and the paired watch (a host program and a device these
// machines lack). It installs the Garmin Connect package in Robolectric's package manager, answers
// the real Connect IQ SDK's bind with its own IConnectIQService, and speaks to the SDK through the
// broadcasts the SDK's receiver reads. The watches and what a watch sends come from the caller.
package com.quaribex.wgg.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.garmin.android.connectiq.IQMessage
import com.garmin.android.connectiq.IQMessageHelper
import com.garmin.monkeybrains.serialization.Serializer
import org.robolectric.Shadows.shadowOf

class GarminConnectStandIn(private val app: Application) : IConnectIQService.Stub() {
    /** A paired watch, with the version of WGG on it, or null when WGG isn't installed. */
    class Watch(val id: Long, val name: String, var status: IQDeviceStatus, val wggVersion: Int?)

    val watches = mutableListOf<Watch>()
    /** What the phone sent to each watch, decoded, e.g. {ack=1754000000}. */
    val received = mutableListOf<Any?>()
    private var registered: IQApp? = null

    fun install(): GarminConnectStandIn {
        val info = PackageInfo().apply {
            packageName = PACKAGE
            versionCode = 20000
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        }
        shadowOf(app.packageManager).installPackage(info)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(PACKAGE, "$PACKAGE.connectiq.ConnectIQService"), this)
        return this
    }

    /** The watch sends [message] (maps, lists, numbers, strings…) to the app that registered. */
    fun send(watch: Watch, message: Any) {
        app.sendBroadcast(broadcast(ConnectIQ.INCOMING_MESSAGE, watch)
            .putExtra(ConnectIQ.EXTRA_REMOTE_APPLICATION, registered)
            .putExtra(ConnectIQ.EXTRA_PAYLOAD, Serializer.serialize(message)))
    }

    fun setStatus(watch: Watch, status: IQDeviceStatus) {
        watch.status = status
        app.sendBroadcast(broadcast(ConnectIQ.DEVICE_STATUS, watch).putExtra(ConnectIQ.EXTRA_STATUS, status.ordinal))
    }

    private fun broadcast(action: String, watch: Watch) = Intent(action)
        .setPackage(app.packageName)
        .putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device(watch))

    private fun device(watch: Watch) = IQDevice(watch.id, watch.name)
    private fun watch(device: IQDevice) = watches.first { it.id == device.deviceIdentifier }

    override fun getKnownDevices(): List<IQDevice> = watches.map(::device)
    override fun getConnectedDevices(): List<IQDevice> =
        watches.filter { it.status == IQDeviceStatus.CONNECTED }.map(::device)
    override fun getStatus(device: IQDevice): Int = watch(device).status.ordinal

    override fun getApplicationInfo(packageName: String, action: String, device: IQDevice, appId: String) {
        val version = watch(device).wggVersion ?: IQMessageHelper.INVALID_APP_VERSION
        app.sendBroadcast(broadcast(action, watch(device))
            .putExtra(ConnectIQ.EXTRA_APPLICATION_ID, appId)
            .putExtra(ConnectIQ.EXTRA_APPLICATION_VERSION, version))
    }

    override fun registerApp(iqApp: IQApp, action: String, packageName: String) { registered = iqApp }

    override fun sendMessage(message: IQMessage, device: IQDevice, iqApp: IQApp) {
        Serializer.deserialize(message.messageData).mapTo(received) { IQMessageHelper.convertToJava(it) }
        app.sendBroadcast(broadcast(message.notificationAction, watch(device))
            .putExtra(ConnectIQ.EXTRA_STATUS, 0)
            .putExtra(ConnectIQ.EXTRA_APPLICATION_ID, iqApp.applicationId))
    }

    override fun sendTransientMessage(message: IQMessage, device: IQDevice, iqApp: IQApp) =
        sendMessage(message, device, iqApp)

    override fun openStore(appId: String?) = false
    override fun openApplication(p: String?, a: String?, d: IQDevice?, i: IQApp?) = Unit
    override fun sendImage(m: IQMessage?, d: IQDevice?, i: IQApp?) = Unit
    override fun getPartNumber(device: IQDevice?): String? = null
    override fun getLinkedCompanionDevices(): List<IQDevice> = emptyList()
    override fun unregisterApp(iqApp: IQApp?, packageName: String?) = Unit
    override fun registerAppWithBindingService(p: String?, a: String?, b: String?) = Unit
    override fun unregisterAppWithBindingService(p: String?, a: String?) = Unit

    companion object {
        const val PACKAGE = "com.garmin.android.apps.connectmobile"
    }
}
