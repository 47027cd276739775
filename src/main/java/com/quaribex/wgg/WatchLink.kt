/*
 * Connects the Connect IQ SDK to PendingSessions. start initialises the SDK asynchronously, and
 * once it is ready every known watch is enumerated and gets three registrations: status changes,
 * an installed-app query and app messages. Each map item in a successful message that has a
 * recorded time is stored in pending, tagged with the watch name, and acknowledged back to the
 * watch, even when it was already uploaded. The per-watch maps and the event log are written from
 * SDK callback threads and read by diagnostics, all under this instance's monitor, while state and
 * deviceNames are volatile snapshots. onChanged always runs on the UI thread and gets true only
 * when a session was newly added.
 */
package com.quaribex.wgg

import android.app.Activity
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.exception.InvalidStateException
import com.garmin.android.connectiq.exception.ServiceUnavailableException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * Connects to WGG on the paired watch through the Connect IQ Mobile SDK
 * (wireless) and pulls in finished sessions.
 */
class WatchLink(
    private val activity: Activity,
    private val pending: PendingSessions,
    private val onChanged: (newSessions: Boolean) -> Unit
) {

    /**
     * DEVICE_NAME_KEY is public, so code that reads stored sessions can find the name added by
     * handleSession.
     */
    companion object {
        /** Connect IQ app id of WGG on the watch. */
        private const val WGG_APP_UUID = "00000000-0000-0000-0000-000000000000"

        /** Key under which the Garmin Connect device name is attached to a session. */
        const val DEVICE_NAME_KEY = "_wgg_device_name"
    }

    /**
     * Stays null until start obtains an instance; loadDevices and stop treat null as a no-op.
     */
    private var connectIQ: ConnectIQ? = null

    /**
     * Holds "starting", "ready", "stopped", "no_garmin_connect" or "error:<name>". It is written
     * from SDK callbacks and start without the lock, so it is volatile.
     */
    @Volatile var state: String = "starting"
        private set
    @Volatile var deviceNames: List<String> = emptyList()
        private set

    /**
     * Keyed by deviceIdentifier, in discovery order. Nothing is ever removed, so a watch stays
     * listed once seen.
     */
    private val namesById = LinkedHashMap<Long, String>()
    private val statusById = LinkedHashMap<Long, String>()
    private val appById = LinkedHashMap<Long, String>()
    private val log = ArrayDeque<String>()

    /** Connection state, known watches and the recent timestamped event trail, as text. */
    @Synchronized
    fun diagnostics(): String {
        val sb = StringBuilder()
        sb.append("Connect IQ: ").append(state).append('\n')
        if (namesById.isEmpty()) sb.append("No watch known to Garmin Connect\n")
        for ((id, name) in namesById) {
            sb.append("• ").append(name)
                .append(" — ").append(statusById[id] ?: "?")
                .append(" — WGG on watch: ").append(appById[id] ?: "?")
                .append('\n')
        }
        sb.append("Held on this phone: ").append(pending.count).append('\n')
        sb.append('\n')
        for (line in log) sb.append(line).append('\n')
        return sb.toString()
    }

    @Synchronized
    private fun note(line: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)
            .format(Date())
        log.addLast("$stamp  $line")
        // Keeps only the latest 40 lines, dropping the oldest first.
        while (log.size > 40) log.removeFirst()
    }

    private val listener = object : ConnectIQ.ConnectIQListener {
        override fun onSdkReady() {
            note("SDK ready")
            state = "ready"
            // Devices are loaded before the UI is notified, so the first onChanged already sees
            // deviceNames filled in.
            loadDevices()
            activity.runOnUiThread { onChanged(false) }
        }

        override fun onInitializeError(errStatus: ConnectIQ.IQSdkErrorStatus) {
            note("SDK error: ${errStatus.name}")
            // A missing Garmin Connect gets its own state, and every other status becomes "error:"
            // plus the status name.
            state = if (errStatus == ConnectIQ.IQSdkErrorStatus.GCM_NOT_INSTALLED)
                "no_garmin_connect" else "error:${errStatus.name}"
            activity.runOnUiThread { onChanged(false) }
        }

        override fun onSdkShutDown() { state = "stopped" }
    }

    fun start() {
        try {
            val iq = ConnectIQ.getInstance(activity, ConnectIQ.IQConnectType.WIRELESS)
            connectIQ = iq
            iq.initialize(activity, false, listener)
        } catch (e: Exception) {
            // A failure here is recorded only in state, and onChanged is not called.
            state = "error:${e.javaClass.simpleName}"
        }
    }

    fun stop() {
        try {
            // Events are unregistered before shutdown. An InvalidStateException means the SDK was
            // never initialised.
            connectIQ?.unregisterAllForEvents()
            connectIQ?.shutdown(activity)
        } catch (_: InvalidStateException) {
            // never initialised
        } catch (_: Exception) {
            // best effort
        }
    }

    private fun loadDevices() {
        val iq = connectIQ ?: return
        // A null list is treated as empty. An InvalidStateException leaves state unchanged, while
        // an unavailable service sets an error state.
        val devices: List<IQDevice> = try {
            iq.knownDevices ?: emptyList()
        } catch (_: InvalidStateException) {
            emptyList()
        } catch (_: ServiceUnavailableException) {
            state = "error:GARMIN_CONNECT_UNAVAILABLE"
            emptyList()
        }
        note("${devices.size} watch(es) known to Garmin Connect")
        for (device in devices) {
            // The lock covers only the map writes. If status lookup fails, the watch is stored as
            // "UNKNOWN".
            synchronized(this) {
                namesById[device.deviceIdentifier] = device.friendlyName ?: "Garmin watch"
                statusById[device.deviceIdentifier] =
                    try { iq.getDeviceStatus(device).name } catch (_: Exception) { "UNKNOWN" }
            }
            note("${namesById[device.deviceIdentifier]}: ${statusById[device.deviceIdentifier]}")
            // Each registration catches its own failure, so one failing call does not stop the
            // others or later devices.
            watchStatus(device)
            checkApp(device)
            listenForSessions(device)
        }
        refreshNames()
    }

    @Synchronized
    private fun refreshNames() {
        // The whole list is rebuilt and reassigned. For example, "CONNECTED" gives "Watch A
        // (connected)", a missing status gives "Watch A", and "UNKNOWN" or any other value gives
        // "Watch A (not connected)".
        deviceNames = namesById.map { (id, name) ->
            when (statusById[id]) {
                "CONNECTED" -> "$name (connected)"
                null -> name
                else -> "$name (not connected)"
            }
        }
    }

    /** Keeps the connection line honest when the watch sleeps or comes back. */
    private fun watchStatus(device: IQDevice) {
        try {
            // Inside this lambda, this is still the WatchLink, so the lock is the same monitor
            // used by diagnostics and note.
            connectIQ?.registerForDeviceEvents(device) { d, status ->
                synchronized(this) { statusById[d.deviceIdentifier] = status.name }
                note("${namesById[d.deviceIdentifier] ?: "watch"}: ${status.name}")
                refreshNames()
                activity.runOnUiThread { onChanged(false) }
            }
        } catch (e: Exception) {
            note("device events failed: ${e.javaClass.simpleName}")
        }
    }

    private fun checkApp(device: IQDevice) {
        try {
            connectIQ?.getApplicationInfo(WGG_APP_UUID, device, object : ConnectIQ.IQApplicationInfoListener {
                override fun onApplicationInfoReceived(app: IQApp) {
                    // Inside the anonymous listener, this would be the listener object, so the
                    // qualified this is needed to share WatchLink's lock.
                    synchronized(this@WatchLink) { appById[device.deviceIdentifier] = "installed (v${app.version()})" }
                    note("WGG on watch: installed, v${app.version()}")
                }
                override fun onApplicationNotInstalled(applicationId: String) {
                    synchronized(this@WatchLink) { appById[device.deviceIdentifier] = "NOT installed" }
                    note("WGG on watch: not installed")
                }
            })
        } catch (e: Exception) {
            note("app check failed: ${e.javaClass.simpleName}")
        }
    }

    private fun listenForSessions(device: IQDevice) {
        try {
            connectIQ?.registerForAppEvents(device, IQApp(WGG_APP_UUID)) { d, _, message, status ->
                note("message from watch: ${status.name}, ${message?.size ?: 0} item(s)")
                // Messages that did not succeed are logged and dropped without an ack.
                if (status != ConnectIQ.IQMessageStatus.SUCCESS) return@registerForAppEvents
                val name = namesById[d.deviceIdentifier]
                // Items that are not maps are skipped silently.
                message?.forEach { item ->
                    (item as? Map<*, *>)?.let { handleSession(it, name, d) }
                }
            }
            note("listening for WGG messages")
        } catch (e: Exception) {
            note("listen failed: ${e.javaClass.simpleName}")
        }
    }

    private fun handleSession(watch: Map<*, *>, deviceName: String?, device: IQDevice) {
        val recordedAt = SessionMapper.recordedAtOf(watch)
        // A session without a recorded time is neither stored nor acknowledged.
        if (recordedAt == null) {
            note("session without recorded_at -- ignored")
            return
        }
        // The recorded time, as a decimal string, is the upload de-duplication key.
        if (pending.alreadyUploaded(recordedAt.toString())) {
            // Already uploaded; ack it anyway.
            sendAck(device, recordedAt)
            return
        }
        // Copies the watch's map, so the device name is added only to the stored copy and only
        // when the name is not blank.
        val withName = HashMap<Any?, Any?>(watch)
        if (!deviceName.isNullOrBlank()) withName[DEVICE_NAME_KEY] = deviceName
        val isNew = pending.add(withName)
        // The ack is sent after storing, for repeats as well as new sessions.
        sendAck(device, recordedAt)
        activity.runOnUiThread {
            // Only surface a notification when this is genuinely new -- a
            // re-send of something already seen shouldn't ping again.
            if (isNew) {
                // duration_s is null when it is missing or not a number.
                SessionNotifier.sessionReady(
                    activity,
                    (watch["duration_s"] as? Number)?.toLong(),
                    pending.count,
                )
            }
            onChanged(isNew)
        }
    }

    /** Tells the watch app that the session recorded at [recordedAt] was received. */
    private fun sendAck(device: IQDevice, recordedAt: Long) {
        try {
            // The payload is a single "ack" entry holding the recorded time. The send result is
            // only logged, and nothing is retried.
            connectIQ?.sendMessage(device, IQApp(WGG_APP_UUID), mapOf("ack" to recordedAt)) { _, _, st ->
                note("ack $recordedAt: ${st.name}")
            }
        } catch (e: Exception) {
            note("ack failed: ${e.javaClass.simpleName}")
        }
    }
}
