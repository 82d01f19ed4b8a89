/*
 * Exposes a BLE device SDK (PelbeDexBleManager) to the JS side of a uni-app module.
 * Promise-returning functions work on shared top-level state, and the ByJs wrappers turn each
 * promise into a Deferred. initWowDevice must run first, because it sets up the SDK and the
 * connection invoker that every connect goes through. Scans fill the scanned list and a
 * connectable cache; connectWowDevice finds a device there or by a recovery scan, then
 * connectResolvedWowDevice reuses, waits, rebinds or opens a new id-stamped attempt. Commands need
 * a connected selected device and answer through events posted to the main looper. Realtime audio
 * is gathered into queued, emitted chunks, and file downloads run as numbered generations over BLE
 * or Wi-Fi.
 */
package uts.sdk.modules.aikeWowDevice

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.pelbedex.ble.PelbeDexBleManager
import com.pelbedex.ble.data.PelbeDexBleDevice
import com.pelbedex.ble.data.PelbeDexFile
import com.pelbedex.ble.data.PelbeDexOpusFormat
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.clearInterval
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setInterval
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toDeferred
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlinx.coroutines.Deferred
import kotlin.Unit

// Read by the state block below while the file loads, so they come first.
val AIKE_WOW_DEFAULT_OPUS_SAMPLE_RATE = 16000
val AIKE_WOW_DEFAULT_OPUS_CHANNELS = 1
val AIKE_WOW_DEFAULT_OPUS_FRAME_BYTES = 320
val AIKE_WOW_DEFAULT_OPUS_PACKET_BYTES = 80
val AIKE_WOW_DEFAULT_MAX_RECONNECT_ATTEMPTS: Number = 3
val AIKE_WOW_DEFAULT_RECONNECT_INTERVAL_MS: Number = 3000
val AIKE_WOW_DEFAULT_KEEP_ALIVE_INTERVAL_MS: Number = 10000
/**
 * The transfer phase goes from idle to bleActive or wifiActive when a download starts. It becomes
 * stopping when stopFileTransfer, failPendingWifiTransfer or switchWowDeviceWifi marks it, and
 * returns to idle in clearFileTransferState.
 */
val FILE_TRANSFER_PHASE_IDLE = "idle"
val FILE_TRANSFER_PHASE_BLE_ACTIVE = "bleActive"
val FILE_TRANSFER_PHASE_WIFI_ACTIVE = "wifiActive"
val FILE_TRANSFER_PHASE_STOPPING = "stopping"

// Mutable connection, recording, streaming and timer state for the AikeWowDevice
// module, along with a set of fixed interval and limit values and shared helper
// functions, each exposed as a top-level property.

var recordStreamSn = 0
var recordStreamFileName = ""
var recordOpusSampleRate = AIKE_WOW_DEFAULT_OPUS_SAMPLE_RATE
var recordOpusChannels = AIKE_WOW_DEFAULT_OPUS_CHANNELS
var recordOpusFrameSize = AIKE_WOW_DEFAULT_OPUS_FRAME_BYTES
var recordOpusPacketSize = AIKE_WOW_DEFAULT_OPUS_PACKET_BYTES
/**
 * The seq an empty takeWowDeviceStreamChunk reports: one past the last chunk handed out, set back
 * to 0 when a recording starts.
 */
var streamChunkSeq: Number = 0
/**
 * Non-null only while frames are being gathered for the next realtime chunk; writeRecordStream
 * creates it with the first frame and dispatchRecordStreamAggregate takes and clears it.
 */
var recordStreamAggregateOutput: ByteArrayOutputStream? = null
var recordStreamAggregateDevice: PelbeDexBleDevice? = null
var recordStreamAggregateFrames: Number = 0
var recordStreamAggregateFrameLen = AIKE_WOW_DEFAULT_OPUS_FRAME_BYTES
var recordStreamAggregateBytes: Number = 0
/**
 * Starts at -1 so the first chunk after a recording starts gets seq 0; each non-empty dispatch
 * adds one.
 */
var recordStreamAggregateLastSeq: Number = -1
/**
 * For this timer id and the ones below, 0 means no timer is pending; the clear helpers test for 0
 * before cancelling and write 0 back afterwards.
 */
var recordStreamAggregateTimer: Number = 0
var reconnectTimer: Number = 0
var keepAliveTimer: Number = 0
var autoReconnectEnabled = false
var keepAliveEnabled = false
var manualDisconnecting = false
/**
 * Counts auto-reconnects started since it was last reset; scheduleReconnect stops scheduling once
 * it reaches maxReconnectAttempts.
 */
var reconnectAttempts: Number = 0
/**
 * Set when a files-list query arrives before the link is prepared;
 * flushPendingFilesListQueryIfPrepared sends the query later and clears the flag.
 */
var pendingFilesListQuery = false
var filesListQueryInFlight = false
var filesListQueryTimeoutTimer: Number = 0
var fileDeleteInFlight = false
var fileDeleteTimeoutTimer: Number = 0
/**
 * -1 together with an empty name means no delete is waiting for the device's answer.
 */
var pendingDeleteSn = -1
var pendingDeleteName = ""
var maxReconnectAttempts: Number = AIKE_WOW_DEFAULT_MAX_RECONNECT_ATTEMPTS
var reconnectIntervalMs: Number = AIKE_WOW_DEFAULT_RECONNECT_INTERVAL_MS
var keepAliveIntervalMs: Number = AIKE_WOW_DEFAULT_KEEP_ALIVE_INTERVAL_MS
/**
 * Grows by one per connection attempt and its value becomes that attempt's id, so a real id is at
 * least 1 and the checks treat 0 as none.
 */
var connectionAttemptSequence: Number = 0
/**
 * The attempt whose callbacks still count, with its target device id; callbacks carrying another
 * id or target are treated as stale.
 */
var activeConnectionAttemptId: Number = 0
var activeConnectionAttemptTargetId = ""
var activeConnectionAttemptSource = ""
/**
 * Back at 0 once the attempt has ended; connectResolvedWowDevice counts an attempt as still in
 * progress only while this is nonzero.
 */
var activeConnectionAttemptStartedAt: Number = 0
var activeConnectionAttemptTimer: Number = 0
/**
 * The attempt that reached the connected state; it stays owner after its lifetime timer ends,
 * until clearConnectedConnectionOwner or invalidateConnectionAttempts drops it.
 */
var connectedConnectionAttemptId: Number = 0
var connectedConnectionAttemptTargetId = ""
/**
 * While a callback rebind runs for a target, further connects to that target get this same promise
 * instead of starting a second rebind.
 */
var connectionCallbackRebindPromise: UTSPromise<AikeWowDeviceState>? = null
var connectionCallbackRebindTargetId = ""
/**
 * Set by initWowDevice; until then startResolvedWowDeviceConnection fails with
 * SDK_NOT_INITIALIZED.
 */
var androidConnectionInvoker: ((device: PelbeDexBleDevice, source: String, attemptId: Number) -> Unit)? = null
/**
 * fileTransferStopUseWifi records which channel the stop concerns, and
 * fileTransferStopCommandIssued keeps the native stop to one per transfer; clearFileTransferState
 * sets both back to false.
 */
var fileTransferStopUseWifi = false
var fileTransferStopCommandIssued = false

val MIN_RECONNECT_INTERVAL_MS: Number = 1000
val MIN_KEEP_ALIVE_INTERVAL_MS: Number = 2000
val FILE_DOWNLOAD_PROGRESS_EMIT_INTERVAL_MS: Number = 250
val MAX_CONNECTABLE_DEVICE_CACHE: Number = 64
val CONNECT_RECOVERY_SCAN_TIMEOUT_MS: Number = 120000
val CONNECT_RECOVERY_SCAN_STEP_MS: Number = 6000
val FILES_LIST_QUERY_TIMEOUT_MS: Number = 5000
val FILE_DELETE_TIMEOUT_MS: Number = 5000
val BLE_ACCESS_PREPARE_TIMEOUT_MS: Number = 30000
/**
 * Example: with 80-byte packets, eight frames make 640 bytes, so the frame count triggers first.
 * The byte limit only triggers first for frames of 586 bytes or more: seven frames of 600 bytes
 * make 4200 and go out at the seventh.
 */
val REALTIME_STREAM_DISPATCH_FRAME_COUNT: Number = 8
val REALTIME_STREAM_DISPATCH_MAX_BYTES: Number = 4096
val REALTIME_STREAM_DISPATCH_MAX_WAIT_MS: Number = 120

/**
 * The lifetime timer given to each attempt. When it fires while the attempt is still current but
 * not the connected owner, attempts are invalidated and the SDK connection is released.
 */
val CONNECTION_ATTEMPT_MAX_LIFETIME_MS: Number = 130000
/**
 * A rebind polls every 150 ms whether the old SDK connection is gone and gives up after 5000 ms,
 * which is about 33 polls.
 */
val CONNECTION_CALLBACK_REBIND_TIMEOUT_MS: Number = 5000
val CONNECTION_CALLBACK_REBIND_POLL_MS: Number = 150

/**
 * Only null takes the fallback. An empty string is kept, so an empty name does not fall through to
 * the next choice in readDeviceName.
 */
val safeString = { value: String?, fallback: String ->
    if (value == null) fallback else "$value"
}

val resolveManager = {
    PelbeDexBleManager.getInstance()
}

/**
 * The !! throws if UTSAndroid has no app context yet.
 */
val resolveApplication = {
    UTSAndroid.getAppContext()!!.getApplicationContext() as Application
}

/**
 * The SDK's device id, else the MAC address, else empty, trimmed. It keys scannedDevices,
 * connectableDevices and the attempt targets.
 */
val readDeviceId = { device: PelbeDexBleDevice ->
    safeString(device.deviceId, device.address ?: "").trim()
}

// Module state read and written by the exported functions and the Wow*Callback classes.
var initialized = false
/**
 * Filled from the SDK's getVersion by initWowDevice.
 */
var bleSdkVersion = ""
/**
 * The app key given to initWowDevice; the SDK sends it to the device on every connection.
 */
var wowAppKey = ""
var scanning = false
var connecting = false
var connected = false
/**
 * Gates the files-list query; connects and rebinds set it false when they begin.
 */
var blePrepared = false
var recording = false
/**
 * Set by startWowDeviceOta; while it holds, downloads and new OTA starts are refused and
 * files-list queries are ignored as busy.
 */
var otaRunning = false
/**
 * Set when a connect attempt starts; disconnectWowDevice does not clear it, and the commands act
 * on it.
 */
var selectedDevice: PelbeDexBleDevice? = null
/**
 * One entry per device id, refreshed in place by upsertScannedDevice.
 */
var scannedDevices: UTSArray<AikeWowDeviceInfo> = UTSArray()
/**
 * The devices a connect can reach without scanning, newest last, at most
 * MAX_CONNECTABLE_DEVICE_CACHE.
 */
var connectableDevices: UTSArray<PelbeDexBleDevice> = UTSArray()
var scanNamePrefix = ""
var scanManufacturerCode = ""
/**
 * Non-empty only while connectWowDevice runs a recovery scan for that id; clearing it cancels that
 * search on its next tick.
 */
var connectRecoveryTargetDeviceId = ""
var connectRecoveryMatchedDevice: PelbeDexBleDevice? = null
var eventCallback: ((event: AikeWowDeviceEvent) -> Unit)? = null
var lastErrorCode = ""
var lastErrorMessage = ""
/**
 * Set when the user denied the BLE permissions for good, so only the settings screen can grant
 * them.
 */
var bleAccessDoNotAskAgain = false
var fileTransferActive = false
var fileTransferPhase = FILE_TRANSFER_PHASE_IDLE
/**
 * Grows by one for each download started and is logged with every stop and clear.
 */
var fileTransferGeneration: Number = 0
/**
 * While set, a Wi-Fi download starts without asking the device to open its hotspot again;
 * clearFileTransferState keeps it for a transfer that keeps Wi-Fi open.
 */
var wifiDownloadSessionActive = false
/**
 * The pending fields hold a Wi-Fi download until the phone has joined the hotspot; the
 * fileDownload fields below describe the file being written.
 */
var pendingDownloadUseWifi = false
var pendingDownloadSn = 0
var pendingDownloadName = ""
var pendingDownloadKeepWifiOpen = false
var fileDownloadUseWifi = false
var fileDownloadSn = 0
var fileDownloadName = ""
var fileDownloadPath = ""
var fileDownloadBytes: Number = 0
var fileDownloadResumeOffset: Number = 0
var fileDownloadOutput: OutputStream? = null
var fileDownloadProgressEmitAt: Number = 0
var fileDownloadFinishedEventEmitted = false
var fileDownloadKeepWifiOpen = false
/**
 * The batch flag and total describe a multi-file transfer; the per-file arrays are declared
 * further down.
 */
var fileDownloadBatchActive = false
var fileDownloadBatchTotal: Number = 0

/**
 * A snapshot rather than a live view, which the exported commands resolve with; the selected id
 * and name are empty when no device is selected.
 */
val buildState = fun(): AikeWowDeviceState {
	val device = selectedDevice
	return AikeWowDeviceState(initialized = initialized, scanning = scanning, connecting = connecting, connected = connected, recording = recording, selectedDeviceId = if (device == null) "" else readDeviceId(device), selectedDeviceName = if (device == null) "" else readDeviceName(device), bleSdkVersion = bleSdkVersion, errorCode = lastErrorCode, errorMessage = lastErrorMessage)
}

/**
 * Records the error as the last one, so later state snapshots carry it too.
 */
val buildFailedState = fun(code: String, message: String): AikeWowDeviceState {
	lastErrorCode = code
	lastErrorMessage = message
	console.log("[aike-wow-device-android] failed code=" + code + " message=" + message)
	return buildState()
}

/**
 * The system name, else the advertised local name, else the id.
 */
val readDeviceName = fun(device: PelbeDexBleDevice): String {
	return safeString(device.name, safeString(device.localName, readDeviceId(device)))
}

/**
 * A blank id never matches. The id is compared with readDeviceId and with the raw MAC, so a caller
 * may pass either.
 */
val deviceMatchesId = fun(device: PelbeDexBleDevice, id: String): Boolean {
	val target = id.trim()
	return target.length > 0 && (readDeviceId(device) == target || safeString(device.address, "") == target)
}

/**
 * The SDK takes the ability as an Int, so the Byte constant is widened first.
 */
val hasDeviceAbility = fun(device: PelbeDexBleDevice, ability: Byte): Boolean {
	return device.hasAbility(ability.toInt())
}

/**
 * The device summary every event payload starts from; empty for no device.
 */
val buildDeviceData = fun(device: PelbeDexBleDevice?): UTSJSONObject {
	val data = UTSJSONObject()
	if (device != null) {
		data["deviceId"] = readDeviceId(device)
		data["deviceName"] = readDeviceName(device)
		data["mac"] = safeString(device.address, "")
		data["idMark"] = safeString(device.idMark, "")
	}
	return data
}

/**
 * connected is true only for the selected device while the module is connected. supportWifi
 * accepts either Wi-Fi ability, and supportAiNotes comes from the device type, not from an ability
 * bit.
 */
val buildWowDeviceInfo = fun(device: PelbeDexBleDevice): AikeWowDeviceInfo {
	val selected = selectedDevice
	val deviceType = device.getDeviceType()
	return AikeWowDeviceInfo(deviceId = readDeviceId(device), name = readDeviceName(device), mac = safeString(device.address, ""), idMark = safeString(device.idMark, ""), localName = safeString(device.localName, ""), deviceCode = safeString(device.deviceCode, ""), sku = safeString(device.getSKU(), ""), deviceType = deviceType, protocolVersion = device.protocolVersion, rssi = device.rssi, connected = connected && selected != null && readDeviceId(selected) == readDeviceId(device), bound = device.hasState(PelbeDexBleDevice.STATE_BOUND.toInt()), aiMode = device.hasState(PelbeDexBleDevice.STATE_AI_MODE.toInt()), supportStorage = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_STORAGE), supportWifi = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_WIFI) || hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_WIFI_V2), supportMeetingRecord = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_MEETING_RECORD), supportCallRecord = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_CALL_RECORD), supportBluetooth = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_BLUETOOTH), supportNetwork = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_NETWORK), supportChild = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_CHILD_PARENT), supportBuds1v1 = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_BUDS_1V1), supportAiNotes = deviceType == PelbeDexBleDevice.AI_NOTES || deviceType == PelbeDexBleDevice.AI_NOTE_V2, supportMediaRecord = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_MEDIA_RECORD), supportFlashNote = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_FLASH_NOTE), supportRecordMark = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_RECORD_MARK), supportRecordPauseResume = hasDeviceAbility(device, PelbeDexBleDevice.ABILITY_RECORD_PAUSE_RESUME))
}

/**
 * Events reach the listener on the main looper, in the order they were emitted; the listener is
 * read when each one is delivered.
 */
val dispatchWowDeviceEvent = fun(event: AikeWowDeviceEvent) {
	Handler(Looper.getMainLooper()).post(WowEventDispatchRunnable(event))
}

/**
 * The payload is passed through unchanged, and the event carries the device's id and name, or
 * empty ones for no device.
 */
val emitEvent = fun(type: String, device: PelbeDexBleDevice?, message: String, errorCode: String, errorMessage: String, data: UTSJSONObject) {
	console.log("[aike-wow-device-android] event type=" + type + " message=" + message)
	dispatchWowDeviceEvent(AikeWowDeviceEvent(type = type, deviceId = if (device == null) "" else readDeviceId(device), deviceName = if (device == null) "" else readDeviceName(device), message = message, errorCode = errorCode, errorMessage = errorMessage, data = data))
}

/**
 * The payload carries the device and the module's state flags.
 */
val emitStateEvent = fun(type: String, device: PelbeDexBleDevice?, message: String) {
	val data = buildDeviceData(device)
	data["initialized"] = initialized
	data["scanning"] = scanning
	data["connecting"] = connecting
	data["connected"] = connected
	data["blePrepared"] = blePrepared
	data["recording"] = recording
	emitEvent(type, device, message, "", "", data)
}

/**
 * Like buildFailedState, it stores the error as the last one, so the next state snapshot reports
 * it; the payload holds the device summary only.
 */
val emitFailedEvent = fun(type: String, device: PelbeDexBleDevice?, message: String, errorCode: String, errorMessage: String) {
	lastErrorCode = errorCode
	lastErrorMessage = errorMessage
	emitEvent(type, device, message, errorCode, errorMessage, buildDeviceData(device))
}

/**
 * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions from Android 12 on; scanning needs
 * fine location on every version.
 */
val readBleAccessPermissions = fun(): UTSArray<String> {
	if (Build.VERSION.SDK_INT >= 31) {
		return UTSArray<String>(android.`Manifest`.`permission`.BLUETOOTH_SCAN, android.`Manifest`.`permission`.BLUETOOTH_CONNECT, android.`Manifest`.`permission`.ACCESS_FINE_LOCATION)
	}
	return UTSArray<String>(android.`Manifest`.`permission`.ACCESS_FINE_LOCATION)
}

/**
 * Permissions first, then the Bluetooth adapter, then the location service; the first one missing
 * gives the status.
 */
val evaluateWowDeviceBleAccess = fun(): AikeWowDeviceBleAccessResult {
	val context = resolveApplication()
	val activity = UTSAndroid.getUniActivity()
	var granted = true
	var rationale = false
	for (permission in readBleAccessPermissions()) {
		// Every missing permission is checked for a rationale, so one permission that may be asked
		// again makes the whole result retryable even if others may not.
		if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			granted = false
			if (activity != null && activity.shouldShowRequestPermissionRationale(permission)) {
				rationale = true
			}
		}
	}
	if (!granted) {
		// Order of the denied cases: a rationale wins, then the do-not-ask flag saved from the
		// last request, and otherwise the result is unauthorized.
		if (rationale) {
			return AikeWowDeviceBleAccessResult(ready = false, status = "denied", permissionRequested = false, canRequestAgain = true, shouldOpenSettings = false, errorCode = "BLE_PERMISSION_DENIED", errorMessage = "蓝牙权限被拒绝，可再次申请")
		}
		if (bleAccessDoNotAskAgain) {
			return AikeWowDeviceBleAccessResult(ready = false, status = "denied", permissionRequested = false, canRequestAgain = false, shouldOpenSettings = true, errorCode = "BLE_PERMISSION_DENIED", errorMessage = "蓝牙权限被拒绝，请在系统设置中开启")
		}
		return AikeWowDeviceBleAccessResult(ready = false, status = "unauthorized", permissionRequested = false, canRequestAgain = true, shouldOpenSettings = false, errorCode = "BLE_PERMISSION_UNAUTHORIZED", errorMessage = "蓝牙权限未授权")
	}
	val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
	if (adapter == null || !adapter.isEnabled) {
		return AikeWowDeviceBleAccessResult(ready = false, status = "bluetoothOff", permissionRequested = true, canRequestAgain = false, shouldOpenSettings = true, errorCode = "BLUETOOTH_OFF", errorMessage = "系统蓝牙未开启")
	}
	// From Android 9 the location switch is read directly; before that, either the GPS or the
	// network provider being on counts as on.
	val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
	val locationOn = location != null && (if (Build.VERSION.SDK_INT >= 28) location.isLocationEnabled else location.isProviderEnabled(LocationManager.GPS_PROVIDER) || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
	if (!locationOn) {
		return AikeWowDeviceBleAccessResult(ready = false, status = "locationOff", permissionRequested = true, canRequestAgain = false, shouldOpenSettings = true, errorCode = "LOCATION_OFF", errorMessage = "定位服务未开启")
	}
	return AikeWowDeviceBleAccessResult(ready = true, status = "authorized", permissionRequested = true, canRequestAgain = false, shouldOpenSettings = false, errorCode = "", errorMessage = "")
}

/**
 * Stores the trimmed filters that shouldAcceptScannedDevice applies, then starts the SDK scan with
 * a new WowScanCallback. It resolves once the scan is requested, not when devices arrive.
 */
val startScanAfterPermission = fun(options: AikeWowDeviceScanOptions?): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				scanNamePrefix = safeString(options?.namePrefix, "").trim()
				scanManufacturerCode = safeString(options?.manufacturerCode, "").trim()
				try {
					resolveManager().scan(WowScanCallback())
				}
				catch (e: Throwable) {
					onFailure(buildFailedState("BLE_SCAN_FAILED", "启动扫描失败：" + e))
					return@UTSPromise
				}
				onSuccess(buildState())
			}
}

/**
 * An empty filter accepts every device; the manufacturer code is the device code it advertises.
 */
val shouldAcceptScannedDevice = fun(device: PelbeDexBleDevice): Boolean {
	// Example: prefix "AB" accepts a device named "AB-1" and rejects "xAB". The name is
	// readDeviceName's, so a device without a system name is matched on its local name or id.
	if (scanNamePrefix.length > 0 && !readDeviceName(device).startsWith(scanNamePrefix)) {
		return false
	}
	return scanManufacturerCode.length == 0 || safeString(device.deviceCode, "") == scanManufacturerCode
}

/**
 * Replaces an entry with the same id, or adds one; the connectable cache drops its oldest device
 * beyond MAX_CONNECTABLE_DEVICE_CACHE.
 */
val upsertScannedDevice = fun(device: PelbeDexBleDevice) {
	val deviceId = readDeviceId(device)
	val info = buildWowDeviceInfo(device)
	val index = scannedDevices.indexOfFirst { it.deviceId == deviceId }
	if (index >= 0) {
		scannedDevices[index] = info
	} else {
		scannedDevices.push(info)
	}
	// Removing and pushing again moves a device seen anew to the end, where
	// findConnectableDevice's lastOrNull finds it. Example: with 64 cached and a new id, the push
	// makes 65 and index 0 is dropped.
	connectableDevices.removeAll { readDeviceId(it) == deviceId }
	connectableDevices.push(device)
	while (connectableDevices.length > MAX_CONNECTABLE_DEVICE_CACHE) {
		connectableDevices.removeAt(0)
	}
}

/**
 * An attempt stays current until a newer one starts or the attempts are invalidated, so its own
 * late callbacks still pass; clearing it only ends its lifetime timer.
 */
val isConnectionAttemptCurrent = fun(attemptId: Number, targetId: String): Boolean {
	// Id 0 never passes, which covers callbacks stamped before any attempt and every check after
	// an invalidation.
	return !numberEquals(attemptId, 0) && numberEquals(attemptId, activeConnectionAttemptId) && targetId == activeConnectionAttemptTargetId
}

/**
 * Ownership is kept apart from currency: the owner still passes after its attempt has ended, until
 * it is cleared or invalidated.
 */
val isConnectedConnectionOwner = fun(attemptId: Number, targetId: String): Boolean {
	return !numberEquals(attemptId, 0) && numberEquals(attemptId, connectedConnectionAttemptId) && targetId == connectedConnectionAttemptTargetId
}

val clearActiveConnectionAttemptTimer = fun() {
	if (!numberEquals(activeConnectionAttemptTimer, 0)) {
		clearTimeout(activeConnectionAttemptTimer)
		activeConnectionAttemptTimer = 0
	}
}

/**
 * Ownership is recorded even for an attempt that is no longer current. The timer is stopped only
 * for the current one, because the timer field holds only the current attempt's timer.
 */
val markConnectionAttemptConnected = fun(attemptId: Number, targetId: String) {
	connectedConnectionAttemptId = attemptId
	connectedConnectionAttemptTargetId = targetId
	if (isConnectionAttemptCurrent(attemptId, targetId)) {
		clearActiveConnectionAttemptTimer()
	}
}

/**
 * Ends the lifetime timer, source and start time but keeps the id and target. With the start time
 * back at 0, connectResolvedWowDevice no longer treats this attempt as in progress.
 */
val clearActiveConnectionAttempt = fun(attemptId: Number, targetId: String, reason: String) {
	if (!isConnectionAttemptCurrent(attemptId, targetId)) {
		return
	}
	console.log("[aike-wow-device-android] connection attempt ended attemptId=" + attemptId + " target=" + targetId + " reason=" + reason)
	clearActiveConnectionAttemptTimer()
	activeConnectionAttemptSource = ""
	activeConnectionAttemptStartedAt = 0
}

/**
 * Only the owner's own id and target clear ownership, so a late callback from an older attempt
 * leaves the newer owner in place.
 */
val clearConnectedConnectionOwner = fun(attemptId: Number, targetId: String) {
	if (isConnectedConnectionOwner(attemptId, targetId)) {
		connectedConnectionAttemptId = 0
		connectedConnectionAttemptTargetId = ""
	}
}

/**
 * Every callback stamped before this is stale from now on.
 */
val invalidateConnectionAttempts = fun(reason: String) {
	// The connected owner is dropped too, so connectResolvedWowDevice's already-connected shortcut
	// stops applying.
	console.log("[aike-wow-device-android] invalidate connection attempts attemptId=" + activeConnectionAttemptId + " reason=" + reason)
	clearActiveConnectionAttemptTimer()
	activeConnectionAttemptId = 0
	activeConnectionAttemptTargetId = ""
	activeConnectionAttemptSource = ""
	activeConnectionAttemptStartedAt = 0
	connectedConnectionAttemptId = 0
	connectedConnectionAttemptTargetId = ""
}

/**
 * True when the SDK reports no connection for the device. The rebind polls it, and
 * disconnectWowDevice and connectResolvedWowDevice read it.
 */
val isSdkConnectionReleased = fun(device: PelbeDexBleDevice): Boolean {
	return !resolveManager().isConnected(device)
}

val clearReconnectTimer = fun() {
	if (!numberEquals(reconnectTimer, 0)) {
		clearTimeout(reconnectTimer)
		reconnectTimer = 0
	}
}

val clearKeepAliveTimer = fun() {
	if (!numberEquals(keepAliveTimer, 0)) {
		clearInterval(keepAliveTimer)
		keepAliveTimer = 0
	}
}

/**
 * Sends the device's keep-alive command on every interval while connected.
 */
val startKeepAlive = fun(device: PelbeDexBleDevice) {
	// Any earlier timer is cleared first, so at most one keep-alive interval runs; with keep-alive
	// off, the call only stops it.
	clearKeepAliveTimer()
	if (!keepAliveEnabled) {
		return
	}
	keepAliveTimer = setInterval(fun(){
		// The interval keeps running while disconnected and only skips the command;
		// clearKeepAliveTimer is what ends it.
		if (!connected) {
			return
		}
		try {
			resolveManager().setActive(device)
		}
		catch (e: Throwable) {
			console.error("[aike-wow-device-android] keep-alive failed error=" + e)
		}
	}, keepAliveIntervalMs)
}

/**
 * A dropped connection is tried again after reconnectIntervalMs, at most maxReconnectAttempts
 * times in a row; a successful connect resets the count.
 */
val scheduleReconnect = fun(device: PelbeDexBleDevice) {
	if (!autoReconnectEnabled || manualDisconnecting) {
		return
	}
	// Example with the default of 3: at counts 0, 1 and 2 a retry is scheduled, and at 3 none is.
	// A limit of 0 schedules nothing.
	if (reconnectAttempts >= maxReconnectAttempts) {
		console.log("[aike-wow-device-android] reconnect attempts exhausted attempts=" + reconnectAttempts)
		return
	}
	clearReconnectTimer()
	reconnectTimer = setTimeout(fun(){
		reconnectTimer = 0
		// The conditions are read again when the timer fires, since a manual disconnect or another
		// connect may have happened in the meantime.
		if (!autoReconnectEnabled || manualDisconnecting || connected || connecting) {
			return
		}
		reconnectAttempts = reconnectAttempts.toInt() + 1
		console.log("[aike-wow-device-android] reconnect attempt=" + reconnectAttempts + " target=" + readDeviceId(device))
		// The rejection is swallowed here; buildFailedState has already stored it as the last
		// error.
		startResolvedWowDeviceConnection(device, "auto-reconnect").catch<Unit>(fun(_error: Any?){})
	}, reconnectIntervalMs)
}

/**
 * Opens a new attempt: callbacks are stamped with its id and target, and it fails when it has not
 * connected within CONNECTION_ATTEMPT_MAX_LIFETIME_MS. Resolves once the SDK has the request.
 */
val startResolvedWowDeviceConnection = fun(device: PelbeDexBleDevice, source: String): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				val invoker = androidConnectionInvoker
				if (invoker == null) {
					onFailure(buildFailedState("SDK_NOT_INITIALIZED", "请先调用 initWowDevice 初始化 SDK"))
					return@UTSPromise
				}
				// The previous attempt's lifetime timer is cancelled before the id moves on, so at
				// most one lifetime timer is pending.
				clearActiveConnectionAttemptTimer()
				connectionAttemptSequence = connectionAttemptSequence.toInt() + 1
				val attemptId = connectionAttemptSequence
				val targetId = readDeviceId(device)
				activeConnectionAttemptId = attemptId
				activeConnectionAttemptTargetId = targetId
				activeConnectionAttemptSource = source
				activeConnectionAttemptStartedAt = Date.now()
				// The timer closes over this attempt's id and target, so it acts only if this
				// attempt is still current and has not become the connected owner.
				activeConnectionAttemptTimer = setTimeout(fun(){
					activeConnectionAttemptTimer = 0
					if (!isConnectionAttemptCurrent(attemptId, targetId) || isConnectedConnectionOwner(attemptId, targetId)) {
						return
					}
					invalidateConnectionAttempts("attempt-lifetime")
					connecting = false
					connected = false
					blePrepared = false
					try {
						resolveManager().disconnect(device)
					}
					catch (e: Throwable) {
						console.error("[aike-wow-device-android] release timed-out connection failed error=" + e)
					}
					emitFailedEvent("connectFailed", device, "连接超时", "CONNECT_TIMEOUT", "连接超时：" + source)
				}, CONNECTION_ATTEMPT_MAX_LIFETIME_MS)
				// The flags are set before the invoker runs, so a state snapshot taken during the
				// connect reports connecting.
				selectedDevice = device
				connecting = true
				connected = false
				blePrepared = false
				console.log("[aike-wow-device-android] connect attemptId=" + attemptId + " source=" + source + " target=" + targetId)
				try {
					invoker(device, source, attemptId)
				}
				catch (e: Throwable) {
					// A throwing invoker ends this attempt but leaves selectedDevice set; the
					// failure is stored as the last error.
					clearActiveConnectionAttempt(attemptId, targetId, "connect-threw")
					connecting = false
					onFailure(buildFailedState("CONNECT_FAILED", "连接设备失败：" + e))
					return@UTSPromise
				}
				onSuccess(buildState())
			}
}

/**
 * The connection decision once the device is known: already connected with current callbacks,
 * already being connected, an SDK connection whose callbacks the module lost, or a new attempt.
 */
val connectResolvedWowDevice = fun(device: PelbeDexBleDevice, source: String): UTSPromise<AikeWowDeviceState> {
	val target = readDeviceId(device)
	val selected = selectedDevice
	val sameDevice = selected != null && readDeviceId(selected) == target
	// Example: connecting again to the selected device while it is connected and owned by its
	// current attempt resolves at once, without touching the SDK.
	if (sameDevice && connected && isConnectedConnectionOwner(connectedConnectionAttemptId, target)) {
		return UTSPromise<AikeWowDeviceState>{ onSuccess, _ -> onSuccess(buildState()) }
	}
	if (sameDevice && connecting && isConnectionAttemptCurrent(activeConnectionAttemptId, target) && !numberEquals(activeConnectionAttemptStartedAt, 0)) {
		return UTSPromise<AikeWowDeviceState>{ onSuccess, _ -> onSuccess(buildState()) }
	}
	val rebinding = connectionCallbackRebindPromise
	if (rebinding != null && connectionCallbackRebindTargetId == target) {
		return rebinding
	}
	// The SDK still holds a link for which the module has no current callbacks; the rebind
	// disconnects it and connects again with fresh ones.
	if (!isSdkConnectionReleased(device)) {
		val rebind = rebindConnectedWowDeviceCallbacks(device, target)
		// The rebind clears both fields when it settles; one that settles at once has done so
		// already.
		if (connecting) {
			connectionCallbackRebindPromise = rebind
			connectionCallbackRebindTargetId = target
		}
		return rebind
	}
	return startResolvedWowDeviceConnection(device, source)
}

/**
 * The selected device wins; after it, the newest cached device that matches by id or MAC.
 */
val findConnectableDevice = fun(deviceId: String): PelbeDexBleDevice? {
	val selected = selectedDevice
	if (selected != null && deviceMatchesId(selected, deviceId)) {
		return selected
	}
	return connectableDevices.lastOrNull { deviceMatchesId(it, deviceId) }
}

/**
 * The device the files, child and network callbacks were registered for, or "" for none.
 */
var preparedCallbacksDeviceId = ""

/**
 * Passes new files, child and network callback objects bound to this device, then records the
 * device as prepared.
 */
val prepareConnectedDeviceForUse = fun(device: PelbeDexBleDevice) {
	val manager = resolveManager()
	manager.setFilesCallback(device, WowFilesCallback(device))
	manager.setChildCallback(device, WowChildCallback(device))
	manager.setNetworkCallback(device, WowNetworkCallback(device))
	preparedCallbacksDeviceId = readDeviceId(device)
}

/**
 * The SDK drops a connection's callbacks with the connection; the module forgets that they were
 * registered.
 */
val clearPreparedCallbacks = fun() {
	preparedCallbacksDeviceId = ""
}

/**
 * Sends a query that queryWowDeviceFilesList deferred, once the link is prepared and connected.
 * The flag is cleared before sending, and the query's failure is swallowed.
 */
val flushPendingFilesListQueryIfPrepared = fun() {
	if (!pendingFilesListQuery || !blePrepared || !connected || selectedDevice == null) {
		return
	}
	pendingFilesListQuery = false
	queryWowDeviceFilesList().catch<Unit>(fun(_error: Any?){})
}

/**
 * The scene of the recording last started (1 meeting, 3 call); pause and resume name it.
 */
var recordSceneMode = 1
/**
 * Realtime chunks not yet taken by takeWowDeviceStreamChunk, oldest first.
 */
var recordStreamChunks: UTSArray<AikeWowDeviceStreamChunk> = UTSArray()

/**
 * A new recording starts a new chunk sequence at 0.
 */
val updateRecordingState = fun(status: Int, mode: Int) {
	// Only the change from not recording to recording resets the queue and the sequences; a
	// repeated nonzero status during a recording keeps them.
	val nextRecording = status != 0
	if (nextRecording && !recording) {
		recordStreamChunks = UTSArray()
		recordStreamAggregateLastSeq = -1
		streamChunkSeq = 0
	}
	console.log("[aike-wow-device-android] recording=" + nextRecording + " status=" + status + " mode=" + mode)
	recording = nextRecording
}

/**
 * Takes the full format the device reports, the packet size included.
 */
val updateRecordOpusFormat = fun(opusFormat: PelbeDexOpusFormat) {
	recordOpusSampleRate = opusFormat.sampleRate
	recordOpusChannels = opusFormat.channels
	recordOpusFrameSize = opusFormat.frameSize
	recordOpusPacketSize = opusFormat.packetSize
}

/**
 * Older devices report only the sample rate and channel count; their frames are 20 ms.
 */
val updateRecordOpusFormatFromRecord = fun(device: PelbeDexBleDevice?, sampleRate: Int, channel: Int) {
	// Zero or negative values leave the current setting, and the packet size is never changed
	// here. Example: 16000 gives a frame size of 16000 / 50 = 320, and 48000 gives 960.
	if (sampleRate > 0) {
		recordOpusSampleRate = sampleRate
		recordOpusFrameSize = sampleRate / 50
	}
	if (channel > 0) {
		recordOpusChannels = channel
	}
}

val resetRecordOpusFormat = fun() {
	recordOpusSampleRate = AIKE_WOW_DEFAULT_OPUS_SAMPLE_RATE
	recordOpusChannels = AIKE_WOW_DEFAULT_OPUS_CHANNELS
	recordOpusFrameSize = AIKE_WOW_DEFAULT_OPUS_FRAME_BYTES
	recordOpusPacketSize = AIKE_WOW_DEFAULT_OPUS_PACKET_BYTES
}

/**
 * The sn and file name are copied into the data of every audio event that follows.
 */
val updateRecordFileIdentity = fun(sn: Int, fileName: String?) {
	recordStreamSn = sn
	recordStreamFileName = safeString(fileName, "")
}

/**
 * Devices from protocol 24 on report recording through onRecordExtended.
 */
val isExtendedRecordPreferred = fun(): Boolean {
	val device = selectedDevice
	return device != null && device.protocolVersion >= PelbeDexBleDevice.PROTOCOL_VERSION_24
}

/**
 * A recording started on the device stops a running file transfer, as one started from the app
 * does.
 */
val handleDeviceRecordTrigger = fun(device: PelbeDexBleDevice?, status: Int, mode: Int) {
	// Only a nonzero status with a known device stops a transfer; mode is not read.
	if (status != 0 && device != null) {
		stopFileTransferForRecording(device)
	}
}

/**
 * A null format leaves the payload as it is; otherwise six format fields are added.
 */
val appendOpusFormatData = fun(data: UTSJSONObject, opusFormat: PelbeDexOpusFormat?) {
	if (opusFormat == null) {
		return
	}
	data["sampleRate"] = opusFormat.sampleRate
	data["channels"] = opusFormat.channels
	data["frameMsX2"] = opusFormat.frameMsX2
	data["bitrate"] = opusFormat.bitrate
	data["frameSize"] = opusFormat.frameSize
	data["packetSize"] = opusFormat.packetSize
}

/**
 * Hands the frames gathered so far on as one chunk: queued for takeWowDeviceStreamChunk and sent
 * as an "audio" event, with the current format.
 */
val dispatchRecordStreamAggregate = fun(reason: String) {
	// The max-wait timer is cancelled first, so a dispatch triggered by size does not leave a
	// second dispatch pending.
	if (!numberEquals(recordStreamAggregateTimer, 0)) {
		clearTimeout(recordStreamAggregateTimer)
		recordStreamAggregateTimer = 0
	}
	val output = recordStreamAggregateOutput
	if (output == null) {
		return
	}
	val bytes = output.toByteArray()
	val device = recordStreamAggregateDevice
	val frames = recordStreamAggregateFrames
	// The aggregate is cleared before the empty check, so an empty buffer is dropped without using
	// up a sequence number.
	recordStreamAggregateOutput = null
	recordStreamAggregateDevice = null
	recordStreamAggregateFrames = 0
	recordStreamAggregateBytes = 0
	if (bytes.size == 0) {
		return
	}
	val seq = recordStreamAggregateLastSeq.toInt() + 1
	recordStreamAggregateLastSeq = seq
	val opusBytes = UTSArray<Number>()
	// Bytes are widened to 0..255 for the JS array; for example, the byte -1 becomes 255.
	for (b in bytes) {
		opusBytes.push(b.toInt() and 0xFF)
	}
	recordStreamChunks.push(AikeWowDeviceStreamChunk(seq = seq, byteLength = bytes.size, opusBytes = opusBytes))
	// NO_WRAP yields a single line. The same base64 also goes into artifact, and the raw bytes go
	// out a third time as opusData.
	val base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
	val data = buildDeviceData(device)
	data["seq"] = seq
	data["frames"] = frames
	data["byteLength"] = bytes.size
	data["frameLen"] = recordStreamAggregateFrameLen
	data["sampleRate"] = recordOpusSampleRate
	data["channels"] = recordOpusChannels
	data["frameSize"] = recordOpusFrameSize
	data["packetSize"] = recordOpusPacketSize
	data["sn"] = recordStreamSn
	data["fileName"] = recordStreamFileName
	data["reason"] = reason
	data["base64"] = base64
	val artifact = UTSJSONObject()
	artifact["base64"] = base64
	data["artifact"] = artifact
	dispatchWowDeviceEvent(AikeWowDeviceEvent(type = "audio", deviceId = if (device == null) "" else readDeviceId(device), deviceName = if (device == null) "" else readDeviceName(device), message = "实时音频：seq=" + seq + ", bytes=" + bytes.size, errorCode = "", errorMessage = "", data = data, opusData = Uint8Array(bytes)))
}

/**
 * Frames go out once REALTIME_STREAM_DISPATCH_FRAME_COUNT frames or MAX_BYTES are gathered,
 * else REALTIME_STREAM_DISPATCH_MAX_WAIT_MS after the first one.
 */
val writeRecordStream = fun(device: PelbeDexBleDevice?, stream: ByteArray, frameIndex: Int, frameLength: Int) {
	// The first frame of a batch fixes the device recorded for the chunk; later frames only add
	// bytes.
	var output = recordStreamAggregateOutput
	if (output == null) {
		output = ByteArrayOutputStream()
		recordStreamAggregateOutput = output
		recordStreamAggregateDevice = device
		recordStreamAggregateFrames = 0
		recordStreamAggregateBytes = 0
	}
	output.write(stream, 0, stream.size)
	recordStreamAggregateFrames = recordStreamAggregateFrames.toInt() + 1
	recordStreamAggregateBytes = recordStreamAggregateBytes.toInt() + stream.size
	// The chunk reports the length of its last frame.
	recordStreamAggregateFrameLen = frameLength
	if (recordStreamAggregateFrames >= REALTIME_STREAM_DISPATCH_FRAME_COUNT || recordStreamAggregateBytes >= REALTIME_STREAM_DISPATCH_MAX_BYTES) {
		dispatchRecordStreamAggregate("frame-" + frameIndex)
	} else if (numberEquals(recordStreamAggregateTimer, 0)) {
		recordStreamAggregateTimer = setTimeout(fun(){
			recordStreamAggregateTimer = 0
			dispatchRecordStreamAggregate("max-wait")
		}, REALTIME_STREAM_DISPATCH_MAX_WAIT_MS)
	}
}

/**
 * Sends whatever has been gathered, with reason "close-" plus the given reason. The device
 * argument is not used; the chunk keeps the device of its first frame.
 */
val closeRecordStreamOutput = fun(device: PelbeDexBleDevice?, reason: String) {
	dispatchRecordStreamAggregate("close-" + reason)
}

val stopFileTransferForRecording = fun(device: PelbeDexBleDevice) {
	stopFileTransfer(device, "recording")
}

/**
 * A BLE transfer ends at once; a Wi-Fi one when the device's hotspot reports it stopped.
 */
val stopFileTransfer = fun(device: PelbeDexBleDevice, reason: String) {
	// Does nothing with no transfer or with one already stopping, so repeated stops send one
	// native stop.
	if (!fileTransferActive || isFileTransferStopping()) {
		return
	}
	val useWifi = fileDownloadUseWifi || pendingDownloadUseWifi
	markFileTransferStopping(useWifi)
	requestNativeFileTransferStop(device, reason)
	if (!useWifi) {
		finishFileTransferStop(device, reason)
	}
}

/**
 * The device has to be connected; the SDK's answer arrives as an event.
 */
val runConnectedDeviceCommand = fun(name: String, command: (device: PelbeDexBleDevice) -> Unit): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				val device = selectedDevice
				// A device still connecting is refused; connected must be true as well as a device
				// selected.
				if (device == null || !connected) {
					onFailure(buildFailedState("DEVICE_NOT_CONNECTED", "设备未连接：" + name))
					return@UTSPromise
				}
				try {
					// An exception from the command rejects with COMMAND_FAILED and the command's
					// name, and stores that as the last error.
					command(device)
				}
				catch (e: Throwable) {
					onFailure(buildFailedState("COMMAND_FAILED", name + "：" + e))
					return@UTSPromise
				}
				onSuccess(buildState())
			}
}

/**
 * Clearing the in-flight flag lets the next queryWowDeviceFilesList send again.
 */
val clearFilesListQueryState = fun() {
	filesListQueryInFlight = false
	if (!numberEquals(filesListQueryTimeoutTimer, 0)) {
		clearTimeout(filesListQueryTimeoutTimer)
		filesListQueryTimeoutTimer = 0
	}
}

val clearFileDeleteState = fun() {
	fileDeleteInFlight = false
	pendingDeleteSn = -1
	pendingDeleteName = ""
	if (!numberEquals(fileDeleteTimeoutTimer, 0)) {
		clearTimeout(fileDeleteTimeoutTimer)
		fileDeleteTimeoutTimer = 0
	}
}

/**
 * The field is cleared before closing, so even a failing close leaves no stream behind; the
 * failure is only logged.
 */
val closeFileDownloadOutput = fun() {
	val output = fileDownloadOutput
	fileDownloadOutput = null
	try {
		output?.close()
	}
	catch (e: Throwable) {
		console.error("[aike-wow-device-android] close file output failed error=" + e)
	}
}

/**
 * Only the phase and the channel change. requestNativeFileTransferStop sends the native stop
 * separately and reads fileTransferStopUseWifi to decide about the hotspot.
 */
val markFileTransferStopping = fun(useWifi: Boolean) {
	fileTransferPhase = FILE_TRANSFER_PHASE_STOPPING
	fileTransferStopUseWifi = useWifi
}

val isFileTransferStopping = fun(): Boolean {
	return fileTransferPhase == FILE_TRANSFER_PHASE_STOPPING
}

/**
 * Sent once per transfer: the SDK stops the download, and a Wi-Fi transfer closes the device's
 * hotspot, which the phone leaves, unless it is to stay open. A hotspot that stays open reports
 * no STOPPED status to end the stop, so the stop ends here.
 */
val requestNativeFileTransferStop = fun(device: PelbeDexBleDevice, reason: String) {
	if (fileTransferStopCommandIssued) {
		return
	}
	fileTransferStopCommandIssued = true
	console.log("[aike-wow-device-android] stop file transfer reason=" + reason + " generation=" + fileTransferGeneration)
	try {
		val manager = resolveManager()
		manager.stopDownloadFiles(device)
		// The keep-open choice comes from the running download or, before the Wi-Fi join, from the
		// pending one.
		if (fileTransferStopUseWifi && !(fileDownloadKeepWifiOpen || pendingDownloadKeepWifiOpen)) {
			manager.switchWifi(device, false, true)
		}
	}
	catch (e: Throwable) {
		console.error("[aike-wow-device-android] stop file transfer failed error=" + e)
	}
	if (fileTransferStopUseWifi && (fileDownloadKeepWifiOpen || pendingDownloadKeepWifiOpen)) {
		finishFileTransferStop(device, reason)
	}
}

/**
 * The point where every stop path ends: the transfer state goes back to idle.
 */
val finishFileTransferStop = fun(device: PelbeDexBleDevice, reason: String) {
	clearFileTransferState(device, reason)
}

val clearFileTransferState = fun(device: PelbeDexBleDevice?, reason: String) {
	console.log("[aike-wow-device-android] clear file transfer reason=" + reason + " generation=" + fileTransferGeneration)
	// The output stream is closed before any field is reset.
	closeFileDownloadOutput()
	fileTransferActive = false
	fileTransferPhase = FILE_TRANSFER_PHASE_IDLE
	// The Wi-Fi session of a transfer that keeps the hotspot open stays for the next one.
	if (!fileDownloadKeepWifiOpen) {
		// fileDownloadKeepWifiOpen is read here before it is reset below, so these lines must stay
		// in this order.
		wifiDownloadSessionActive = false
	}
	pendingDownloadUseWifi = false
	pendingDownloadSn = 0
	pendingDownloadName = ""
	pendingDownloadKeepWifiOpen = false
	fileDownloadUseWifi = false
	fileDownloadSn = 0
	fileDownloadName = ""
	fileDownloadBytes = 0
	fileDownloadResumeOffset = 0
	fileDownloadProgressEmitAt = 0
	fileDownloadKeepWifiOpen = false
	fileDownloadBatchActive = false
	fileDownloadBatchTotal = 0
	fileDownloadBatchSns = UTSArray()
	fileDownloadBatchNames = UTSArray()
	fileDownloadBatchOffsets = UTSArray()
	fileDownloadAutoDelete = false
	fileTransferStopUseWifi = false
	fileTransferStopCommandIssued = false
}

val rebindConnectedWowDeviceCallbacks = fun(device: PelbeDexBleDevice, target: String): UTSPromise<AikeWowDeviceState>
{
	// Read when the rebind is created, before connecting is set below, so it tells whether the
	// stale link was connecting or connected.
	val source = if (connecting) "connecting" else "connected"
	// Lives outside the executor and guards fail and reconnect. Whichever of the poll, the timeout
	// or a throwing disconnect comes first settles the promise, and the others then do nothing.
	var finished = false
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				// 断开已没有当前回调的旧 native 连接，等它释放后用新回调重新连接。
				val manager = resolveManager()
				// 0 means the timer is not set; clearTimers cancels whichever one is set.
				var intervalId: Any = 0
				var timeoutId: Any = 0
				val clearTimers = fun(): Unit {
					if (!numberEquals(intervalId, 0)) {
						clearInterval(intervalId as Number)
						intervalId = 0
					}
					if (!numberEquals(timeoutId, 0)) {
						clearTimeout(timeoutId as Number)
						timeoutId = 0
					}
				}
				val fail = fun(reason: String): Unit {
					if (finished) {
						return
					}
					finished = true
					clearTimers()
					connectionCallbackRebindPromise = null
					connectionCallbackRebindTargetId = ""
					manualDisconnecting = false
					connecting = false
					connected = false
					onFailure(buildFailedState("CONNECT_CALLBACK_REBIND_FAILED", reason))
				}
				val reconnect = fun(): Unit {
					if (finished) {
						return
					}
					finished = true
					clearTimers()
					connectionCallbackRebindPromise = null
					connectionCallbackRebindTargetId = ""
					manualDisconnecting = false
					connecting = false
					connected = false
					console.log("[aike-wow-device-android] stale native connection released, reconnect with fresh callbacks target=" + target + " source=" + source)
					// The new attempt's promise settles this one; its source is marked
					// callback-rebind-connecting or callback-rebind-connected.
					startResolvedWowDeviceConnection(device, "callback-rebind-" + source).then(fun(nextState: AikeWowDeviceState){
						onSuccess(nextState)
					}).catch<Unit>(fun(error: Any?){
						// A null rejection is turned into a CONNECT_CALLBACK_REBIND_FAILED state,
						// so the caller gets a non-null error.
						if (error == null) {
							onFailure(buildFailedState("CONNECT_CALLBACK_REBIND_FAILED", "重新绑定设备回调失败"))
							return
						}
						onFailure(error)
					})
				}
				// All module state of the old link is dropped first: the attempts are invalidated,
				// the timers stopped, the prepared callbacks forgotten and any file transfer
				// cleared.
				invalidateConnectionAttempts("callback-rebind")
				clearReconnectTimer()
				clearKeepAliveTimer()
				clearPreparedCallbacks()
				clearFileTransferState(device, "callback-rebind")
				selectedDevice = device
				// While this is set, scheduleReconnect returns early, so the disconnect below is
				// not retried; fail and reconnect set it back to false.
				manualDisconnecting = true
				connecting = true
				connected = false
				blePrepared = false
				pendingFilesListQuery = false
				console.log("[aike-wow-device-android] stale native connection has no current callbacks, disconnect before reconnect target=" + target + " source=" + source)
				try {
					manager.disconnect(device)
				}
				catch (e: Throwable) {
					fail("断开旧设备连接失败：" + "" + e)
					return@UTSPromise
				}
				// Polling starts only after disconnect has returned. Example: if the link is
				// released after 600 ms, the fourth poll reconnects; if it is still held at 5000
				// ms, the rebind fails.
				intervalId = setInterval(fun(){
					if (isSdkConnectionReleased(device)) {
						reconnect()
					}
				}, CONNECTION_CALLBACK_REBIND_POLL_MS)
				timeoutId = setTimeout(fun(){
					fail("等待旧设备连接释放超时")
				}, CONNECTION_CALLBACK_REBIND_TIMEOUT_MS)
			}
}

val startWowDeviceScan = fun(optionsParam: AikeWowDeviceScanOptions?): UTSPromise<AikeWowDeviceState>{
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				val options = optionsParam
				val activity = UTSAndroid.getUniActivity()
				if (activity == null) {
					onFailure(buildFailedState("ANDROID_ACTIVITY_MISSING", "获取 Android Activity 失败"))
					return@UTSPromise
				}
				// Asks for BLUETOOTH_SCAN and fine location on every Android version. On success
				// it hands over to startScanAfterPermission, whose result settles this promise.
				UTSAndroid.requestSystemPermission(activity, UTSArray<String>(android.`Manifest`.`permission`.BLUETOOTH_SCAN, android.`Manifest`.`permission`.ACCESS_FINE_LOCATION), fun(allRight: Boolean, _grantedList: UTSArray<String>){
					if (allRight) {
						startScanAfterPermission(options).then(fun(scanState: AikeWowDeviceState){
							onSuccess(scanState)
						}).catch<Unit>(fun(inner: Any?){
							onFailure(inner)
						})
						return
					}
					onFailure(buildFailedState("BLE_PERMISSION_DENIED", "蓝牙扫描权限未授权"))
				}, fun(_doNotAskAgain: Boolean, _deniedList: UTSArray<String>){
					onFailure(buildFailedState("BLE_PERMISSION_DENIED", "蓝牙扫描权限被拒绝，请在系统设置中开启"))
				}, true)
			}
}

/**
 * Reports the status without asking the user for anything.
 */
val checkWowDeviceBleAccess = fun(): UTSPromise<AikeWowDeviceBleAccessResult> {
	return UTSPromise<AikeWowDeviceBleAccessResult>{ onSuccess, _ ->
				onSuccess(evaluateWowDeviceBleAccess())
			}
}

/**
 * Asks for the permissions that are missing, then checks again; when the user has not answered
 * within BLE_ACCESS_PREPARE_TIMEOUT_MS the result is "checking".
 */
val prepareWowDeviceBleAccess = fun(): UTSPromise<AikeWowDeviceBleAccessResult> {
	return UTSPromise<AikeWowDeviceBleAccessResult>{ onSuccess, onFailure ->
				val activity = UTSAndroid.getUniActivity()
				if (activity == null) {
					onFailure(buildFailedState("ANDROID_ACTIVITY_MISSING", "获取 Android Activity 失败"))
					return@UTSPromise
				}
				// Keeps the timeout and the permission answer from settling twice; whichever comes
				// first evaluates access again.
				var finished = false
				var timeoutId: Number = 0
				val finish = fun(timedOut: Boolean) {
					if (finished) {
						return
					}
					finished = true
					clearTimeout(timeoutId)
					val result = evaluateWowDeviceBleAccess()
					// A timeout changes the result only while permissions are still missing; if
					// they were granted in the meantime, the fresh evaluation stands.
					if (timedOut && !result.permissionRequested) {
						result.status = "checking"
						result.errorCode = "BLE_ACCESS_PREPARE_TIMEOUT"
						result.errorMessage = "等待蓝牙权限授权超时"
					}
					onSuccess(result)
				}
				timeoutId = setTimeout(fun(){
					finish(true)
				}, BLE_ACCESS_PREPARE_TIMEOUT_MS)
				UTSAndroid.requestSystemPermission(activity, readBleAccessPermissions(), fun(allRight: Boolean, _grantedList: UTSArray<String>){
					if (allRight) {
						// A full grant clears the do-not-ask flag left by an earlier denial.
						bleAccessDoNotAskAgain = false
					}
					finish(false)
				}, fun(doNotAskAgain: Boolean, _deniedList: UTSArray<String>){
					bleAccessDoNotAskAgain = doNotAskAgain
					finish(false)
				}, true)
			}
}

/**
 * Keeps the app key for the connections to come and sets up the SDK with the application.
 */
val initWowDevice = fun(options: AikeWowDeviceInitOptions): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				try {
					val manager = resolveManager()
					manager.init(resolveApplication())
					bleSdkVersion = manager.getVersion()
				}
				catch (e: Throwable) {
					onFailure(buildFailedState("SDK_INIT_FAILED", "初始化 SDK 失败：" + e))
					return@UTSPromise
				}
				// The invoker reads the key at connect time, so a later init with another key
				// applies to the connects after it.
				wowAppKey = options.appKey
				initialized = true
				// Each connect gets new callback objects stamped with the attempt id, target id
				// and source, so their reports can be checked against the current attempt.
				androidConnectionInvoker = fun(device: PelbeDexBleDevice, source: String, attemptId: Number) {
					val targetId = readDeviceId(device)
					val bleCallback = WowBleCallback()
					bleCallback.attemptId = attemptId
					bleCallback.targetId = targetId
					bleCallback.source = source
					val connectCallback = WowConnectCallback()
					connectCallback.attemptId = attemptId
					connectCallback.targetId = targetId
					connectCallback.source = source
					resolveManager().connect(device, wowAppKey, bleCallback, connectCallback)
				}
				onSuccess(buildState())
			}
}

val stopWowDeviceScan = fun(): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				try {
					// scanning is cleared only after the SDK accepts the cancel; on failure it
					// keeps its value.
					resolveManager().cancelScan()
				}
				catch (e: Throwable) {
					onFailure(buildFailedState("BLE_SCAN_FAILED", "停止扫描失败：" + e))
					return@UTSPromise
				}
				scanning = false
				onSuccess(buildState())
			}
}

val getWowScannedDevices = fun(): UTSPromise<UTSArray<AikeWowDeviceInfo>> {
	return UTSPromise<UTSArray<AikeWowDeviceInfo>>{ onSuccess, _ ->
				val devices = UTSArray<AikeWowDeviceInfo>()
				devices.addAll(scannedDevices)
				onSuccess(devices)
			}
}

val getWowDeviceState = fun(): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, _ ->
				onSuccess(buildState())
			}
}

/**
 * The listener gets each event as an AikeWowDeviceEvent. The JS side reaches it only through
 * onWowDeviceEventByJs, which wraps the UTSCallback first. One listener at a time: a new one
 * replaces the last.
 */
val onWowDeviceEvent = fun(listener: (event: AikeWowDeviceEvent) -> Unit) {
	eventCallback = listener
}

val offWowDeviceEvent = fun() {
	eventCallback = null
}

/**
 * A device from the last scans connects at once; another one is looked for by a recovery scan,
 * restarted every CONNECT_RECOVERY_SCAN_STEP_MS, for up to CONNECT_RECOVERY_SCAN_TIMEOUT_MS.
 */
val connectWowDevice = fun(deviceId: String): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				val target = deviceId.trim()
				if (target.length == 0) {
					onFailure(buildFailedState("DEVICE_ID_INVALID", "设备 ID 不能为空"))
					return@UTSPromise
				}
				// Clearing the flag lets reconnects be scheduled again after an earlier manual
				// disconnect.
				manualDisconnecting = false
				// Forwards the resolved connection's outcome to this promise.
				val settle = fun(promise: UTSPromise<AikeWowDeviceState>) {
					promise.then(fun(state: AikeWowDeviceState){
						onSuccess(state)
					}).catch<Unit>(fun(error: Any?){
						onFailure(error)
					})
				}
				val device = findConnectableDevice(target)
				if (device != null) {
					settle(connectResolvedWowDevice(device, "connect"))
					return@UTSPromise
				}
				// Not cached: a recovery scan starts. Here connectRecoveryMatchedDevice is only
				// reset and later read on each tick.
				val manager = resolveManager()
				var steps = 0
				connectRecoveryTargetDeviceId = target
				connectRecoveryMatchedDevice = null
				// The recovery scan looks for the id alone, not through the last scan's filters.
				scanNamePrefix = ""
				scanManufacturerCode = ""
				console.log("[aike-wow-device-android] device not cached, recovery scan target=" + target)
				try {
					manager.scan(WowScanCallback())
				}
				catch (e: Throwable) {
					connectRecoveryTargetDeviceId = ""
					onFailure(buildFailedState("BLE_SCAN_FAILED", "启动扫描失败：" + e))
					return@UTSPromise
				}
				var stepTimer: Number = 0
				stepTimer = setInterval(fun(){
					val matched = connectRecoveryMatchedDevice
					// A changed target means a later recovery search or disconnectWowDevice
					// replaced or cleared it, and this search ends with
					// CONNECT_RECOVERY_CANCELLED.
					if (connectRecoveryTargetDeviceId != target) {
						clearInterval(stepTimer)
						onFailure(buildFailedState("CONNECT_RECOVERY_CANCELLED", "已取消查找设备：" + target))
						return
					}
					steps++
					if (matched != null || steps * CONNECT_RECOVERY_SCAN_STEP_MS.toInt() >= CONNECT_RECOVERY_SCAN_TIMEOUT_MS.toInt()) {
						clearInterval(stepTimer)
						connectRecoveryTargetDeviceId = ""
						connectRecoveryMatchedDevice = null
						try {
							manager.cancelScan()
						}
						catch (e: Throwable) {
							console.error("[aike-wow-device-android] stop recovery scan failed error=" + e)
						}
						if (matched == null) {
							onFailure(buildFailedState("DEVICE_NOT_FOUND", "未找到设备：" + target))
							return
						}
						settle(connectResolvedWowDevice(matched, "recovery-scan"))
						return
					}
					// Each tick without a result restarts the scan; a failed restart is logged and
					// the search keeps ticking.
					try {
						manager.cancelScan()
						manager.scan(WowScanCallback())
					}
					catch (e: Throwable) {
						console.error("[aike-wow-device-android] restart recovery scan failed error=" + e)
					}
				}, CONNECT_RECOVERY_SCAN_STEP_MS)
			}
}

/**
 * A manual disconnect is not followed by a reconnect. The SDK's disconnect callback does the
 * cleanup; when the SDK has no link left to report on, it is done here.
 */
val disconnectWowDevice = fun(): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				manualDisconnecting = true
				connectRecoveryTargetDeviceId = ""
				clearReconnectTimer()
				clearKeepAliveTimer()
				val device = selectedDevice
				if (device == null) {
					onSuccess(buildState())
					return@UTSPromise
				}
				// Read before disconnect is called, so it reflects the link as it was before this
				// call.
				val held = !isSdkConnectionReleased(device)
				try {
					resolveManager().disconnect(device)
				}
				catch (e: Throwable) {
					onFailure(buildFailedState("DISCONNECT_FAILED", "断开设备失败：" + e))
					return@UTSPromise
				}
				if (!held && (connecting || connected)) {
					invalidateConnectionAttempts("manual-disconnect")
					connecting = false
					connected = false
					blePrepared = false
				}
				onSuccess(buildState())
			}
}

/**
 * Connects the selected device again unless it is connected or being connected.
 */
val ensureWowDeviceConnected = fun(): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				val device = selectedDevice
				if (device == null) {
					onFailure(buildFailedState("DEVICE_NOT_SELECTED", "没有可连接的设备，请先扫描并连接"))
					return@UTSPromise
				}
				manualDisconnecting = false
				connectResolvedWowDevice(device, "ensure-connected").then(fun(state: AikeWowDeviceState){
					onSuccess(state)
				}).catch<Unit>(fun(error: Any?){
					onFailure(error)
				})
			}
}

/**
 * Unset fields take their defaults; intervals below their minimums are raised to them.
 */
val configureWowDeviceConnection = fun(options: AikeWowDeviceConnectionOptions?): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, _ ->
				autoReconnectEnabled = options?.autoReconnect ?: false
				keepAliveEnabled = options?.keepAlive ?: false
				// Example: 500 ms becomes 1000 and 1500 stays; a keep-alive of 1000 becomes 2000;
				// a negative attempt limit becomes 0, so scheduleReconnect schedules nothing.
				val reconnectInterval = options?.reconnectIntervalMs ?: AIKE_WOW_DEFAULT_RECONNECT_INTERVAL_MS
				reconnectIntervalMs = if (reconnectInterval < MIN_RECONNECT_INTERVAL_MS) MIN_RECONNECT_INTERVAL_MS else reconnectInterval
				val keepAliveInterval = options?.keepAliveIntervalMs ?: AIKE_WOW_DEFAULT_KEEP_ALIVE_INTERVAL_MS
				keepAliveIntervalMs = if (keepAliveInterval < MIN_KEEP_ALIVE_INTERVAL_MS) MIN_KEEP_ALIVE_INTERVAL_MS else keepAliveInterval
				val maxAttempts = options?.maxReconnectAttempts ?: AIKE_WOW_DEFAULT_MAX_RECONNECT_ATTEMPTS
				maxReconnectAttempts = if (maxAttempts < 0) 0 else maxAttempts
				if (!autoReconnectEnabled) {
					clearReconnectTimer()
				}
				val device = selectedDevice
				// When connected, keep-alive restarts with the new interval; otherwise any running
				// keep-alive timer is stopped.
				if (keepAliveEnabled && connected && device != null) {
					startKeepAlive(device)
				} else {
					clearKeepAliveTimer()
				}
				onSuccess(buildState())
			}
}

/**
 * Registers only the files callback. prepareWowDeviceAfterConnected registers all three and also
 * records the prepared device.
 */
val registerWowDeviceFilesCallback = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("registerWowDeviceFilesCallback", fun(device: PelbeDexBleDevice){
		resolveManager().setFilesCallback(device, WowFilesCallback(device))
	})
}

val registerWowDeviceChildCallback = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("registerWowDeviceChildCallback", fun(device: PelbeDexBleDevice){
		resolveManager().setChildCallback(device, WowChildCallback(device))
	})
}

val registerWowDeviceNetworkCallback = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("registerWowDeviceNetworkCallback", fun(device: PelbeDexBleDevice){
		resolveManager().setNetworkCallback(device, WowNetworkCallback(device))
	})
}

val prepareWowDeviceAfterConnected = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("prepareWowDeviceAfterConnected", fun(device: PelbeDexBleDevice){
		prepareConnectedDeviceForUse(device)
	})
}

val queryWowDeviceBasicInfo = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceBasicInfo", fun(device: PelbeDexBleDevice){
		// If queryBattery throws, queryVersion is not sent and the command rejects.
		val manager = resolveManager()
		manager.queryBattery(device)
		manager.queryVersion(device)
	})
}

val readWowDeviceInfo = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("readWowDeviceInfo", fun(device: PelbeDexBleDevice){
		resolveManager().readDeviceInfo(device)
	})
}

val queryWowDeviceCallAndEdr = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceCallAndEdr", fun(device: PelbeDexBleDevice){
		val manager = resolveManager()
		manager.queryCall(device)
		manager.queryEdr(device)
	})
}

val queryWowDeviceSwitch = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceSwitch", fun(device: PelbeDexBleDevice){
		resolveManager().querySwitch(device)
	})
}

val queryWowDeviceBattery = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceBattery", fun(device: PelbeDexBleDevice){
		resolveManager().queryBattery(device)
	})
}

val queryWowDeviceVersion = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceVersion", fun(device: PelbeDexBleDevice){
		resolveManager().queryVersion(device)
	})
}

val queryWowDeviceChargeStatus = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceChargeStatus", fun(device: PelbeDexBleDevice){
		resolveManager().queryChargeStatus(device)
	})
}

val queryWowDeviceEarPhoneBleStatus = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceEarPhoneBleStatus", fun(device: PelbeDexBleDevice){
		resolveManager().queryEarPhoneBleStatus(device)
	})
}

/**
 * Record scenes: 1 starts and 0 stops a meeting recording, 3 starts and 2 stops a call recording;
 * record mode 1 pauses and 2 resumes the scene last started. A start stops a file transfer first.
 */
val startWowMeetingRecord = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("startWowMeetingRecord", fun(device: PelbeDexBleDevice){
		stopFileTransferForRecording(device)
		recordSceneMode = 1
		resolveManager().record(device, 1, 0, 0)
	})
}

val stopWowMeetingRecord = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("stopWowMeetingRecord", fun(device: PelbeDexBleDevice){
		// Sends the stop code whatever the device records; no transfer is touched.
		resolveManager().record(device, 0, 0, 0)
	})
}

val startWowCallRecord = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("startWowCallRecord", fun(device: PelbeDexBleDevice){
		stopFileTransferForRecording(device)
		recordSceneMode = 3
		resolveManager().record(device, 3, 0, 0)
	})
}

val stopWowCallRecord = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("stopWowCallRecord", fun(device: PelbeDexBleDevice){
		resolveManager().record(device, 2, 0, 0)
	})
}

val pauseWowRecord = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("pauseWowRecord", fun(device: PelbeDexBleDevice){
		// Pauses the scene last started through this module, which is a meeting (1) until a call
		// recording starts.
		resolveManager().record(device, recordSceneMode, 0, 1)
	})
}

val resumeWowRecord = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("resumeWowRecord", fun(device: PelbeDexBleDevice){
		resolveManager().record(device, recordSceneMode, 0, 2)
	})
}

val startWowFlashNote = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("startWowFlashNote", fun(device: PelbeDexBleDevice){
		// As with a recording start, a running file transfer is stopped first.
		stopFileTransferForRecording(device)
		resolveManager().flashNote(device, 1)
	})
}

val stopWowFlashNote = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("stopWowFlashNote", fun(device: PelbeDexBleDevice){
		resolveManager().flashNote(device, 0)
	})
}

val markWowRecord = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("markWowRecord", fun(device: PelbeDexBleDevice){
		resolveManager().recordMark(device)
	})
}

/**
 * The app's word that the recording is over: the stream is closed and the format reset, as when
 * the device reports the stop.
 */
val confirmWowDeviceRecordingStopped = fun(): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, _ ->
				recording = false
				closeRecordStreamOutput(selectedDevice, "confirmed-stopped")
				resetRecordOpusFormat()
				onSuccess(buildState())
			}
}

/**
 * The limit is nullable, so callers may pass null instead of a number. Hands out the oldest
 * realtime chunk, joined with the chunks after it while their bytes stay within a positive limit;
 * with none queued, an empty chunk carrying the next sequence.
 */
val takeWowDeviceStreamChunk = fun(limit: Number?): UTSPromise<AikeWowDeviceStreamChunk> {
	return UTSPromise<AikeWowDeviceStreamChunk>{ onSuccess, _ ->
				if (recordStreamChunks.size == 0) {
					onSuccess(AikeWowDeviceStreamChunk(seq = streamChunkSeq, byteLength = 0, opusBytes = UTSArray()))
					return@UTSPromise
				}
				val first = recordStreamChunks.removeAt(0)
				// A null or non-positive limit hands out one chunk, and the first chunk is taken
				// even when it alone exceeds the limit. Example: 400, 400, 400 with limit 1000
				// yields 800 bytes under the first seq, the third stays queued, and streamChunkSeq
				// becomes the second seq plus one.
				val maxBytes = if (limit == null) 0 else limit.toInt()
				val opusBytes = UTSArray<Number>()
				opusBytes.addAll(first.opusBytes)
				var lastSeq = first.seq.toInt()
				while (maxBytes > 0 && recordStreamChunks.size > 0 && opusBytes.size + recordStreamChunks[0].byteLength.toInt() <= maxBytes) {
					val next = recordStreamChunks.removeAt(0)
					opusBytes.addAll(next.opusBytes)
					lastSeq = next.seq.toInt()
				}
				streamChunkSeq = lastSeq + 1
				onSuccess(AikeWowDeviceStreamChunk(seq = first.seq, byteLength = opusBytes.size, opusBytes = opusBytes))
			}
}

/**
 * A promise that fails at once with the given error, for a job refused before it starts.
 */
fun <T> rejectWowDeviceJob(code: String, message: String): UTSPromise<T> {
	// The failure also becomes the module's last error through buildFailedState.
	return UTSPromise<T>{ _, onFailure ->
				onFailure(buildFailedState(code, message))
			}
}

/**
 * The device's files as its last list reported them.
 */
var filesListCache: List<PelbeDexFile> = listOf()
/**
 * The files of the current transfer in download order, one entry for a single file: the sn, the
 * file name and the resume offset of each.
 */
var fileDownloadBatchSns: UTSArray<Number> = UTSArray()
var fileDownloadBatchNames: UTSArray<String> = UTSArray()
var fileDownloadBatchOffsets: UTSArray<Number> = UTSArray()
var fileDownloadAutoDelete = false

val cacheFilesList = fun(filesList: List<PelbeDexFile>?) {
	// A copy is kept, so the cache does not share the caller's list; null empties it.
	filesListCache = if (filesList == null) listOf() else ArrayList(filesList)
}

/**
 * The files as a JSON array, one object per file.
 */
val buildFilesListItemsText = fun(filesList: List<PelbeDexFile>): String {
	// Each object carries sn, name, size, scene, start and end time and crc; a null name becomes
	// empty.
	val items = UTSArray<UTSJSONObject>()
	for (file in filesList) {
		val item = UTSJSONObject()
		item["sn"] = file.sn
		item["name"] = safeString(file.name, "")
		item["size"] = file.size
		item["scene"] = file.scene
		item["startTime"] = file.startTime
		item["endTime"] = file.endTime
		item["crc"] = file.crc
		items.push(item)
	}
	return io.dcloud.uts.JSON.stringify(items)
}

/**
 * Looks the sn up in the last cached list; an unknown sn, or a file without a name, gives the
 * fallback.
 */
val readCachedFileName = fun(sn: Int, fallback: String): String {
	val file = filesListCache.firstOrNull { it.sn == sn }
	return if (file == null) fallback else safeString(file.name, fallback)
}

/**
 * A delete still waiting for the device's answer ends as a failed fileDelete event.
 */
val failFileDeleteIfPending = fun(device: PelbeDexBleDevice, errorCode: String, errorMessage: String) {
	if (!fileDeleteInFlight) {
		return
	}
	// The payload is built before clearFileDeleteState, which resets the pending sn and name that
	// it reports.
	val payload = buildDeviceData(device)
	payload["status"] = false
	payload["sn"] = pendingDeleteSn
	payload["fileName"] = pendingDeleteName
	payload["matchesPending"] = true
	clearFileDeleteState()
	lastErrorCode = errorCode
	lastErrorMessage = errorMessage
	emitEvent("fileDelete", device, "删除文件失败：" + errorMessage, errorCode, errorMessage, payload)
}

/**
 * Data belongs to the transfer while it runs on that channel and names its file or one of its
 * batch.
 */
val isCurrentFileStreamCallback = fun(sn: Int, useWifi: Boolean): Boolean {
	// Example: a Wi-Fi batch of sn 5 and 7 accepts Wi-Fi data for 7 but not BLE data for 7, and
	// accepts nothing once the transfer is stopping.
	return fileTransferActive && !isFileTransferStopping() && useWifi == fileDownloadUseWifi && (sn == fileDownloadSn || findFileDownloadBatchIndex(sn) >= 0)
}

/**
 * -1 when no batch runs; a single-file transfer is matched through fileDownloadSn instead.
 */
val findFileDownloadBatchIndex = fun(sn: Int): Number {
	if (!fileDownloadBatchActive) {
		return -1
	}
	return fileDownloadBatchSns.indexOfFirst { it.toInt() == sn }
}

/**
 * Moves the transfer on to that batch file, with its name and resume offset, counting its bytes
 * from 0.
 */
val openPreparedBatchFileOutput: (batchIndex: Number) -> Unit = fun(batchIndex: Number) {
	// fileDownloadSn is set before openFileDownloadOutput, so its batch branch, which needs a
	// different sn, is not taken again and the file opens directly.
	closeFileDownloadOutput()
	fileDownloadBytes = 0
	fileDownloadSn = fileDownloadBatchSns[batchIndex].toInt()
	fileDownloadName = fileDownloadBatchNames[batchIndex]
	fileDownloadResumeOffset = fileDownloadBatchOffsets[batchIndex]
	openFileDownloadOutput(fileDownloadSn, fileDownloadName, fileDownloadUseWifi, fileDownloadResumeOffset)
}

/**
 * The file goes to the app's files dir under the device's name for it; a download resumed from
 * an offset is appended to what an earlier one saved there. Another file of the batch opens as
 * that batch file.
 */
val openFileDownloadOutput: (sn: Int, fileName: String, useWifi: Boolean, resumeOffset: Number) -> Unit = fun(sn: Int, fileName: String, useWifi: Boolean, resumeOffset: Number) {
	val batchIndex = findFileDownloadBatchIndex(sn)
	// Data for another batch file switches to that file's prepared name and offset, not to the
	// name passed in.
	if (sn != fileDownloadSn && batchIndex >= 0) {
		openPreparedBatchFileOutput(batchIndex)
		return
	}
	// Example: an empty name with no current name for sn 12 gives "12.opus". "dir/a.opus" is saved
	// as "a.opus", since only the part after the last slash is kept.
	val name = if (fileName.length > 0) fileName else if (fileDownloadName.length > 0) fileDownloadName else "" + sn + ".opus"
	val dir = java.io.File(resolveApplication().filesDir, "aikeWowDevice")
	dir.mkdirs()
	val file = java.io.File(dir, name.substringAfterLast('/'))
	// Appends when the offset is positive and truncates otherwise; fileDownloadPath points at the
	// file opened.
	fileDownloadOutput = java.io.FileOutputStream(file, resumeOffset > 0)
	fileDownloadPath = file.path
	fileDownloadSn = sn
	fileDownloadName = name
	fileDownloadUseWifi = useWifi
}

/**
 * Asks the SDK for the transfer's files from their offsets.
 */
val requestFileDownload = fun(device: PelbeDexBleDevice, useWifi: Boolean) {
	val files = ArrayList<com.pelbedex.ble.data.PelbeDexDownloadFile>()
	// One entry per transfer file, so a single download is a one-element list; offsets are
	// narrowed to Int.
	for (i in 0 until fileDownloadBatchSns.size) {
		files.add(com.pelbedex.ble.data.PelbeDexDownloadFile(fileDownloadBatchSns[i].toInt(), fileDownloadBatchOffsets[i].toInt()))
	}
	resolveManager().downloadRecordFiles(device, files, fileDownloadAutoDelete, useWifi)
}

/**
 * The phone has joined the device's Wi-Fi: the download waiting for it starts.
 */
val startPendingWifiDownloadIfNeeded = fun(device: PelbeDexBleDevice) {
	if (!pendingDownloadUseWifi) {
		return
	}
	// The pending flag is cleared first, so a second call for the same join starts nothing.
	pendingDownloadUseWifi = false
	fileDownloadUseWifi = true
	fileDownloadKeepWifiOpen = pendingDownloadKeepWifiOpen
	// From here isCurrentFileStreamCallback accepts Wi-Fi data, since fileDownloadUseWifi is now
	// true.
	fileTransferPhase = FILE_TRANSFER_PHASE_WIFI_ACTIVE
	try {
		requestFileDownload(device, true)
	}
	catch (e: Throwable) {
		failPendingWifiTransfer(device, "FILE_DOWNLOAD_FAILED", "快传下载失败：" + e)
	}
}

/**
 * A Wi-Fi transfer that cannot go on fails with fileWifiFailed; the device's hotspot is closed
 * unless it is to stay open.
 */
val failPendingWifiTransfer = fun(device: PelbeDexBleDevice, errorCode: String, errorMessage: String) {
	if (!fileTransferActive || !(pendingDownloadUseWifi || fileDownloadUseWifi)) {
		return
	}
	emitFailedEvent("fileWifiFailed", device, errorMessage, errorCode, errorMessage)
	// Marked as a Wi-Fi stop before the native stop, which reads that flag to decide about the
	// hotspot. The transfer is then cleared without waiting for a STOPPED status.
	markFileTransferStopping(true)
	requestNativeFileTransferStop(device, "wifi-failed-" + errorCode)
	finishFileTransferStop(device, "wifi-failed-" + errorCode)
}

/**
 * Waits for the prepared link when the device is still being connected; one query is in flight
 * at a time, until its answer or FILES_LIST_QUERY_TIMEOUT_MS. While the device records, updates
 * or transfers files, the query is not sent: filesListIgnoredBusy.
 */
val queryWowDeviceFilesList = fun(): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				val device = selectedDevice
				if (device == null || !(connected || connecting)) {
					onFailure(buildFailedState("DEVICE_NOT_CONNECTED", "设备未连接：queryWowDeviceFilesList"))
					return@UTSPromise
				}
				// Not prepared yet: the query is kept and the promise still resolves;
				// flushPendingFilesListQueryIfPrepared sends it later.
				if (!blePrepared) {
					pendingFilesListQuery = true
				} else if (recording || fileTransferActive || otaRunning) {
					emitStateEvent("filesListIgnoredBusy", device, "设备忙，已忽略文件列表查询")
				} else if (!filesListQueryInFlight) {
					filesListQueryInFlight = true
					// On timeout only the in-flight state is dropped; no event is emitted.
					filesListQueryTimeoutTimer = setTimeout(fun(){
						filesListQueryTimeoutTimer = 0
						console.log("[aike-wow-device-android] files list query timed out")
						clearFilesListQueryState()
					}, FILES_LIST_QUERY_TIMEOUT_MS)
					try {
						resolveManager().getFilesList(device)
					}
					catch (e: Throwable) {
						clearFilesListQueryState()
						onFailure(buildFailedState("COMMAND_FAILED", "查询文件列表失败：" + e))
						return@UTSPromise
					}
				}
				onSuccess(buildState())
			}
}

/**
 * Unlike downloadWowDeviceFile, this needs the PelbeDexBleDevice itself; options may be null.
 * Starts one transfer generation: one file, or the batch of batchSns and batchFileNames, each
 * from its offset. Over BLE the download starts at once; over Wi-Fi once the phone has joined the
 * device's hotspot, at once when a session kept open is still up.
 */
val startWowDeviceFileDownload = fun(bleDevice: PelbeDexBleDevice, options: AikeWowDeviceFileOptions?): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				if (options == null) {
					onFailure(buildFailedState("FILE_OPTIONS_INVALID", "缺少文件下载参数"))
					return@UTSPromise
				}
				if (!connected) {
					onFailure(buildFailedState("DEVICE_NOT_CONNECTED", "设备未连接：downloadWowDeviceFile"))
					return@UTSPromise
				}
				if (recording || otaRunning || fileTransferActive) {
					onFailure(buildFailedState("DEVICE_BUSY", "设备正忙（录音、OTA 或文件传输中）"))
					return@UTSPromise
				}
				val sns = UTSArray<Number>()
				val names = UTSArray<String>()
				val offsets = UTSArray<Number>()
				val batchSns = options.batchSns
				val batchNames = options.batchFileNames
				// A batch needs both arrays and at least one sn; otherwise the single sn, name and
				// offset are used. Example: batchSns [5, 7] with names ["a"] gives "a" and the
				// cached name of 7, or "". Missing offsets count as 0.
				val batch = batchSns != null && batchNames != null && batchSns.size > 0
				if (batchSns != null && batchNames != null && batch) {
					for (i in 0 until batchSns.size) {
						sns.push(batchSns[i])
						names.push(if (i < batchNames.size) batchNames[i] else readCachedFileName(batchSns[i].toInt(), ""))
						offsets.push(options.batchOffsetsInBytes?.getOrNull(i) ?: 0)
					}
				} else {
					sns.push(options.sn)
					names.push(options.fileName)
					offsets.push(options.offsetInBytes)
				}
				// A new generation starts, and the first file's sn, name and offset become the
				// current download.
				fileTransferGeneration = fileTransferGeneration.toInt() + 1
				fileTransferActive = true
				fileTransferStopCommandIssued = false
				fileDownloadFinishedEventEmitted = false
				fileDownloadBytes = 0
				fileDownloadProgressEmitAt = 0
				fileDownloadPath = ""
				fileDownloadBatchActive = batch
				fileDownloadBatchTotal = sns.size
				fileDownloadBatchSns = sns
				fileDownloadBatchNames = names
				fileDownloadBatchOffsets = offsets
				fileDownloadAutoDelete = options.autoDelete
				fileDownloadSn = sns[0].toInt()
				fileDownloadName = names[0]
				fileDownloadResumeOffset = offsets[0]
				try {
					// Over Wi-Fi the download waits in the pending fields.
					// startPendingWifiDownloadIfNeeded moves it on, at once when a kept-open
					// session is up, else after switchWifi opens the hotspot.
					if (options.useWifi) {
						pendingDownloadUseWifi = true
						pendingDownloadSn = fileDownloadSn
						pendingDownloadName = fileDownloadName
						pendingDownloadKeepWifiOpen = options.keepWifiOpen
						fileTransferPhase = FILE_TRANSFER_PHASE_WIFI_ACTIVE
						if (wifiDownloadSessionActive) {
							startPendingWifiDownloadIfNeeded(bleDevice)
						} else {
							resolveManager().switchWifi(bleDevice, true, true)
						}
					} else {
						fileDownloadUseWifi = false
						fileTransferPhase = FILE_TRANSFER_PHASE_BLE_ACTIVE
						requestFileDownload(bleDevice, false)
					}
				}
				catch (e: Throwable) {
					// Any throw clears the whole transfer state, including this generation's batch
					// fields.
					clearFileTransferState(bleDevice, "download-threw")
					onFailure(buildFailedState("COMMAND_FAILED", "下载文件失败：" + e))
					return@UTSPromise
				}
				onSuccess(buildState())
			}
}

val downloadWowDeviceFile = fun(options: AikeWowDeviceFileOptions?): UTSPromise<AikeWowDeviceState> {
	// The device is read when the call is made; with none, the job is refused before any state
	// changes.
	val device = selectedDevice
	if (device == null) {
		return rejectWowDeviceJob("DEVICE_NOT_CONNECTED", "设备未连接：downloadWowDeviceFile")
	}
	return startWowDeviceFileDownload(device, options)
}

/**
 * A BLE transfer ends at once; a Wi-Fi one when the device's hotspot reports it stopped.
 */
val stopWowDeviceFileDownload = fun(): UTSPromise<AikeWowDeviceState> {
	return UTSPromise<AikeWowDeviceState>{ onSuccess, _ ->
				val device = selectedDevice
				if (device != null) {
					// With no selected device nothing is stopped, and the promise still resolves.
					stopFileTransfer(device, "manual")
				}
				onSuccess(buildState())
			}
}

/**
 * The SDK sends the delete over Wi-Fi while the device's Wi-Fi is open, else over BLE; without an
 * answer within FILE_DELETE_TIMEOUT_MS the delete fails.
 */
val deleteWowDeviceFile = fun(options: AikeWowDeviceDeleteFileOptions?): UTSPromise<AikeWowDeviceState> {
	if (options == null || options.fileName.length == 0) {
		return rejectWowDeviceJob("FILE_OPTIONS_INVALID", "缺少要删除的文件")
	}
	return runConnectedDeviceCommand("deleteWowDeviceFile", fun(device: PelbeDexBleDevice){
		// An earlier delete still waiting is dropped, timer included, without a fileDelete event,
		// so only the latest delete can time out.
		clearFileDeleteState()
		fileDeleteInFlight = true
		pendingDeleteSn = options.sn.toInt()
		pendingDeleteName = options.fileName
		fileDeleteTimeoutTimer = setTimeout(fun(){
			fileDeleteTimeoutTimer = 0
			failFileDeleteIfPending(device, "FILE_DELETE_TIMEOUT", "删除文件超时：" + options.fileName)
		}, FILE_DELETE_TIMEOUT_MS)
		try {
			resolveManager().deleteRecordFile(device, pendingDeleteSn, options.fileName)
		}
		catch (e: Throwable) {
			clearFileDeleteState()
			// Rethrown after the cleanup, so runConnectedDeviceCommand rejects with
			// COMMAND_FAILED.
			throw e
		}
	})
}

/**
 * Opens or closes the device's Wi-Fi; with autoConnect the phone joins it. Closing it during a
 * Wi-Fi transfer stops the transfer.
 */
val switchWowDeviceWifi = fun(options: AikeWowDeviceWifiOptions?): UTSPromise<AikeWowDeviceState> {
	val enabled = options?.enabled == true
	return runConnectedDeviceCommand("switchWowDeviceWifi", fun(device: PelbeDexBleDevice){
		// Marking the transfer as stopping sends no native stop. It makes stopFileTransfer return
		// early and isCurrentFileStreamCallback refuse further data.
		if (!enabled && fileTransferActive && (fileDownloadUseWifi || pendingDownloadUseWifi)) {
			markFileTransferStopping(true)
		}
		resolveManager().switchWifi(device, enabled, options?.autoConnect == true)
	})
}

/**
 * True only when the phone's own Wi-Fi radio is on; a missing WifiManager counts as off.
 */
val queryWowDeviceSystemWifiEnabled = fun(): UTSPromise<Boolean> {
	return UTSPromise<Boolean>{ onSuccess, _ ->
				val wifi = resolveApplication().getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager?
				onSuccess(wifi != null && wifi.isWifiEnabled)
			}
}

/**
 * Starts the system settings screen from the uni activity; false when no screen takes it.
 */
val openWowDeviceSystemSettings = fun(action: String): UTSPromise<Boolean> {
	return UTSPromise<Boolean>{ onSuccess, onFailure ->
				val activity = UTSAndroid.getUniActivity()
				if (activity == null) {
					onFailure(buildFailedState("ANDROID_ACTIVITY_MISSING", "获取 Android Activity 失败"))
					return@UTSPromise
				}
				try {
					// An action that no activity handles throws; that resolves false instead of
					// rejecting.
					activity.startActivity(android.content.Intent(action))
				}
				catch (e: Throwable) {
					console.error("[aike-wow-device-android] open settings failed action=" + action + " error=" + e)
					onSuccess(false)
					return@UTSPromise
				}
				onSuccess(true)
			}
}

val openWowDeviceSystemWifiSettings = fun(): UTSPromise<Boolean> {
	return openWowDeviceSystemSettings(android.provider.Settings.ACTION_WIFI_SETTINGS)
}

val openWowDeviceSystemBluetoothSettings = fun(): UTSPromise<Boolean> {
	return openWowDeviceSystemSettings(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
}

val openWowDeviceSystemLocationSettings = fun(): UTSPromise<Boolean> {
	return openWowDeviceSystemSettings(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
}

/**
 * The image must exist and the device be free; the SDK checks the image's header against the
 * device and the result arrives as otaPrepared, otaProgress, otaSuccess or otaFailed.
 */
val startWowDeviceOta = fun(options: AikeWowDeviceOtaOptions?): UTSPromise<AikeWowDeviceState> {
	// The image and busy checks run before the connection check, so these refusals come first.
	val file = java.io.File(safeString(options?.filePath, ""))
	if (!file.isFile()) {
		return rejectWowDeviceJob("OTA_FILE_NOT_FOUND", "升级包不存在：" + file.path)
	}
	if (otaRunning || recording || fileTransferActive) {
		return rejectWowDeviceJob("DEVICE_BUSY", "设备正忙（OTA、录音或文件传输中）")
	}
	return runConnectedDeviceCommand("startWowDeviceOta", fun(device: PelbeDexBleDevice){
		// Set before the SDK call, so a second start while the update runs is refused as busy.
		otaRunning = true
		resolveManager().otaUpdate(device, file, false, 0, WowOtaCallback(device))
	})
}

val stopWowDeviceOta = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("stopWowDeviceOta", fun(device: PelbeDexBleDevice){
		resolveManager().stopOtaUpdate(device)
		// Below protocol 23 the SDK ignores the stop, so the update runs on until it ends.
		if (device.protocolVersion >= PelbeDexBleDevice.PROTOCOL_VERSION_23) {
			otaRunning = false
		}
	})
}

val queryWowDeviceStorage = fun(): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("queryWowDeviceStorage", fun(device: PelbeDexBleDevice){
		resolveManager().queryDeviceStorage(device)
	})
}

/**
 * Refused while files are downloading, as the SDK refuses it.
 */
val formatWowDeviceStorage = fun(): UTSPromise<AikeWowDeviceState> {
	if (fileTransferActive) {
		return rejectWowDeviceJob("DEVICE_BUSY", "文件传输中，不能格式化设备存储")
	}
	return runConnectedDeviceCommand("formatWowDeviceStorage", fun(device: PelbeDexBleDevice){
		resolveManager().formatDeviceStorage(device)
	})
}

/**
 * isBound binds the device; otherwise it is unbound, cleanPara and formatFlash going to the
 * device's unbind.
 */
val bindWowDevice = fun(options: AikeWowDeviceBindOptions?): UTSPromise<AikeWowDeviceState> {
	return runConnectedDeviceCommand("bindWowDevice", fun(device: PelbeDexBleDevice){
		// A null options object unbinds with cleanPara and formatFlash both false.
		if (options?.isBound == true) {
			resolveManager().boundDevice(device, true)
		} else {
			resolveManager().unboundDevice(device, options?.cleanPara == true, options?.formatFlash == true)
		}
	})
}

// The JS wrappers that turn each call into a Deferred.
public suspend fun checkWowDeviceBleAccessByJs(): Deferred<AikeWowDeviceBleAccessResult> {
    return checkWowDeviceBleAccess().toDeferred()
}
public suspend fun prepareWowDeviceBleAccessByJs(): Deferred<AikeWowDeviceBleAccessResult> {
    return prepareWowDeviceBleAccess().toDeferred()
}
public suspend fun initWowDeviceByJs(options: AikeWowDeviceInitOptionsJSONObject): Deferred<AikeWowDeviceState> {
    // Builds the typed options from the JS object; only the app key is copied.
    return initWowDevice(AikeWowDeviceInitOptions(appKey = options.appKey)).toDeferred()
}
public suspend fun startWowDeviceScanByJs(options: AikeWowDeviceScanOptionsJSONObject): Deferred<AikeWowDeviceState> {
    return startWowDeviceScan(AikeWowDeviceScanOptions(manufacturerCode = options.manufacturerCode, namePrefix = options.namePrefix)).toDeferred()
}
public suspend fun stopWowDeviceScanByJs(): Deferred<AikeWowDeviceState> {
    return stopWowDeviceScan().toDeferred()
}
public suspend fun connectWowDeviceByJs(deviceId: String): Deferred<AikeWowDeviceState> {
    return connectWowDevice(deviceId).toDeferred()
}
public suspend fun disconnectWowDeviceByJs(): Deferred<AikeWowDeviceState> {
    return disconnectWowDevice().toDeferred()
}
public suspend fun queryWowDeviceBasicInfoByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceBasicInfo().toDeferred()
}
public suspend fun registerWowDeviceFilesCallbackByJs(): Deferred<AikeWowDeviceState> {
    return registerWowDeviceFilesCallback().toDeferred()
}
public suspend fun registerWowDeviceChildCallbackByJs(): Deferred<AikeWowDeviceState> {
    return registerWowDeviceChildCallback().toDeferred()
}
public suspend fun registerWowDeviceNetworkCallbackByJs(): Deferred<AikeWowDeviceState> {
    return registerWowDeviceNetworkCallback().toDeferred()
}
public suspend fun prepareWowDeviceAfterConnectedByJs(): Deferred<AikeWowDeviceState> {
    return prepareWowDeviceAfterConnected().toDeferred()
}
public suspend fun configureWowDeviceConnectionByJs(options: AikeWowDeviceConnectionOptionsJSONObject): Deferred<AikeWowDeviceState> {
    // Each connection field is copied as given; configureWowDeviceConnection applies the defaults
    // and minimums.
    return configureWowDeviceConnection(AikeWowDeviceConnectionOptions(autoReconnect = options.autoReconnect, keepAlive = options.keepAlive, reconnectIntervalMs = options.reconnectIntervalMs, keepAliveIntervalMs = options.keepAliveIntervalMs, maxReconnectAttempts = options.maxReconnectAttempts)).toDeferred()
}
public suspend fun ensureWowDeviceConnectedByJs(): Deferred<AikeWowDeviceState> {
    return ensureWowDeviceConnected().toDeferred()
}
public suspend fun queryWowDeviceFilesListByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceFilesList().toDeferred()
}
public suspend fun readWowDeviceInfoByJs(): Deferred<AikeWowDeviceState> {
    return readWowDeviceInfo().toDeferred()
}
public suspend fun queryWowDeviceCallAndEdrByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceCallAndEdr().toDeferred()
}
public suspend fun queryWowDeviceSwitchByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceSwitch().toDeferred()
}
public suspend fun queryWowDeviceBatteryByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceBattery().toDeferred()
}
public suspend fun queryWowDeviceVersionByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceVersion().toDeferred()
}
public suspend fun startWowMeetingRecordByJs(): Deferred<AikeWowDeviceState> {
    return startWowMeetingRecord().toDeferred()
}
public suspend fun stopWowMeetingRecordByJs(): Deferred<AikeWowDeviceState> {
    return stopWowMeetingRecord().toDeferred()
}
public suspend fun startWowCallRecordByJs(): Deferred<AikeWowDeviceState> {
    return startWowCallRecord().toDeferred()
}
public suspend fun stopWowCallRecordByJs(): Deferred<AikeWowDeviceState> {
    return stopWowCallRecord().toDeferred()
}
public suspend fun pauseWowRecordByJs(): Deferred<AikeWowDeviceState> {
    return pauseWowRecord().toDeferred()
}
public suspend fun resumeWowRecordByJs(): Deferred<AikeWowDeviceState> {
    return resumeWowRecord().toDeferred()
}
public suspend fun startWowFlashNoteByJs(): Deferred<AikeWowDeviceState> {
    return startWowFlashNote().toDeferred()
}
public suspend fun stopWowFlashNoteByJs(): Deferred<AikeWowDeviceState> {
    return stopWowFlashNote().toDeferred()
}
public suspend fun markWowRecordByJs(): Deferred<AikeWowDeviceState> {
    return markWowRecord().toDeferred()
}
public suspend fun downloadWowDeviceFileByJs(options: AikeWowDeviceFileOptionsJSONObject): Deferred<AikeWowDeviceState> {
    // Every file option, the batch arrays included, is copied across.
    return downloadWowDeviceFile(AikeWowDeviceFileOptions(sn = options.sn, fileName = options.fileName, useWifi = options.useWifi, autoDelete = options.autoDelete, offsetInBytes = options.offsetInBytes, keepWifiOpen = options.keepWifiOpen, batchSns = options.batchSns, batchFileNames = options.batchFileNames, batchOffsetsInBytes = options.batchOffsetsInBytes)).toDeferred()
}
public suspend fun stopWowDeviceFileDownloadByJs(): Deferred<AikeWowDeviceState> {
    return stopWowDeviceFileDownload().toDeferred()
}
public suspend fun deleteWowDeviceFileByJs(options: AikeWowDeviceDeleteFileOptionsJSONObject): Deferred<AikeWowDeviceState> {
    return deleteWowDeviceFile(AikeWowDeviceDeleteFileOptions(sn = options.sn, fileName = options.fileName, useWifi = options.useWifi)).toDeferred()
}
public suspend fun switchWowDeviceWifiByJs(options: AikeWowDeviceWifiOptionsJSONObject): Deferred<AikeWowDeviceState> {
    return switchWowDeviceWifi(AikeWowDeviceWifiOptions(enabled = options.enabled, autoConnect = options.autoConnect)).toDeferred()
}
public suspend fun queryWowDeviceSystemWifiEnabledByJs(): Deferred<Boolean> {
    return queryWowDeviceSystemWifiEnabled().toDeferred()
}
public suspend fun openWowDeviceSystemWifiSettingsByJs(): Deferred<Boolean> {
    return openWowDeviceSystemWifiSettings().toDeferred()
}
public suspend fun openWowDeviceSystemBluetoothSettingsByJs(): Deferred<Boolean> {
    return openWowDeviceSystemBluetoothSettings().toDeferred()
}
public suspend fun openWowDeviceSystemLocationSettingsByJs(): Deferred<Boolean> {
    return openWowDeviceSystemLocationSettings().toDeferred()
}
public suspend fun startWowDeviceOtaByJs(options: AikeWowDeviceOtaOptionsJSONObject): Deferred<AikeWowDeviceState> {
    return startWowDeviceOta(AikeWowDeviceOtaOptions(filePath = options.filePath)).toDeferred()
}
public suspend fun stopWowDeviceOtaByJs(): Deferred<AikeWowDeviceState> {
    return stopWowDeviceOta().toDeferred()
}
public suspend fun queryWowDeviceStorageByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceStorage().toDeferred()
}
public suspend fun formatWowDeviceStorageByJs(): Deferred<AikeWowDeviceState> {
    return formatWowDeviceStorage().toDeferred()
}
public suspend fun bindWowDeviceByJs(options: AikeWowDeviceBindOptionsJSONObject): Deferred<AikeWowDeviceState> {
    return bindWowDevice(AikeWowDeviceBindOptions(isBound = options.isBound, cleanPara = options.cleanPara, formatFlash = options.formatFlash)).toDeferred()
}
public suspend fun queryWowDeviceChargeStatusByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceChargeStatus().toDeferred()
}
public suspend fun queryWowDeviceEarPhoneBleStatusByJs(): Deferred<AikeWowDeviceState> {
    return queryWowDeviceEarPhoneBleStatus().toDeferred()
}
public suspend fun confirmWowDeviceRecordingStoppedByJs(): Deferred<AikeWowDeviceState> {
    return confirmWowDeviceRecordingStopped().toDeferred()
}
public suspend fun getWowDeviceStateByJs(): Deferred<AikeWowDeviceState> {
    return getWowDeviceState().toDeferred()
}
public suspend fun getWowScannedDevicesByJs(): Deferred<UTSArray<AikeWowDeviceInfo>> {
    return getWowScannedDevices().toDeferred()
}
public suspend fun takeWowDeviceStreamChunkByJs(seq: Number): Deferred<AikeWowDeviceStreamChunk> {
    return takeWowDeviceStreamChunk(seq).toDeferred()
}
public fun onWowDeviceEventByJs(callback: UTSCallback): Unit {
    // The JS callback is wrapped once and the wrapper is cached on the callback for reuse.
    onWowDeviceEvent(if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(event: AikeWowDeviceEvent){
            callback.invoke(event)
        }
        callback.fnJS
    } as (event: AikeWowDeviceEvent) -> Unit)
}
public fun offWowDeviceEventByJs(): Unit {
    offWowDeviceEvent()
}
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}
