package uts.sdk.modules.aikeWowDevice

import android.app.Application
import com.pelbedex.ble.PelbeDexBleManager
import com.pelbedex.ble.data.PelbeDexBleDevice
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import java.io.ByteArrayOutputStream
import kotlin.Unit

// Mutable connection, recording, streaming and timer state for the AikeWowDevice
// module, along with a set of fixed interval and limit values and shared helper
// functions, each exposed as a top-level property.

var recordStreamSn = 0
var recordStreamFileName = ""
var recordOpusSampleRate = AIKE_WOW_DEFAULT_OPUS_SAMPLE_RATE
var recordOpusChannels = AIKE_WOW_DEFAULT_OPUS_CHANNELS
var recordOpusFrameSize = AIKE_WOW_DEFAULT_OPUS_FRAME_BYTES
var recordOpusPacketSize = AIKE_WOW_DEFAULT_OPUS_PACKET_BYTES
var streamChunkSeq: Number = 0
var recordStreamAggregateOutput: ByteArrayOutputStream? = null
var recordStreamAggregateDevice: PelbeDexBleDevice? = null
var recordStreamAggregateFrames: Number = 0
var recordStreamAggregateFrameLen = AIKE_WOW_DEFAULT_OPUS_FRAME_BYTES
var recordStreamAggregateBytes: Number = 0
/**
 * Starts at -1, below the first chunk sequence of 0.
 */
var recordStreamAggregateLastSeq: Number = -1
var recordStreamAggregateTimer: Number = 0
var reconnectTimer: Number = 0
var keepAliveTimer: Number = 0
var autoReconnectEnabled = false
var keepAliveEnabled = false
var manualDisconnecting = false
var reconnectAttempts: Number = 0
var pendingFilesListQuery = false
var filesListQueryInFlight = false
var filesListQueryTimeoutTimer: Number = 0
var fileDeleteInFlight = false
var fileDeleteTimeoutTimer: Number = 0
var pendingDeleteSn = -1
var pendingDeleteName = ""
var maxReconnectAttempts: Number = AIKE_WOW_DEFAULT_MAX_RECONNECT_ATTEMPTS
var reconnectIntervalMs: Number = AIKE_WOW_DEFAULT_RECONNECT_INTERVAL_MS
var keepAliveIntervalMs: Number = AIKE_WOW_DEFAULT_KEEP_ALIVE_INTERVAL_MS
var connectionAttemptSequence: Number = 0
var activeConnectionAttemptId: Number = 0
var activeConnectionAttemptTargetId = ""
var activeConnectionAttemptSource = ""
var activeConnectionAttemptStartedAt: Number = 0
var activeConnectionAttemptTimer: Number = 0
var connectedConnectionAttemptId: Number = 0
var connectedConnectionAttemptTargetId = ""
var connectionCallbackRebindPromise: UTSPromise<AikeWowDeviceState>? = null
var connectionCallbackRebindTargetId = ""
var androidConnectionInvoker: ((device: PelbeDexBleDevice, source: String, attemptId: Number) -> Unit)? = null
var fileTransferStopUseWifi = false
var fileTransferStopCommandIssued = false

val MIN_RECONNECT_INTERVAL_MS: Number = 1000
val MIN_KEEP_ALIVE_INTERVAL_MS: Number = 2000
val FILE_DOWNLOAD_PROGRESS_EMIT_INTERVAL_MS: Number = 250
val MAX_CONNECTABLE_DEVICE_CACHE: Number = 64
val CONNECT_RECOVERY_SCAN_TIMEOUT_MS: Number = 120000
/**
 * 120000 / 6000 gives 20 scan steps before recovery scanning times out.
 */
val CONNECT_RECOVERY_SCAN_STEP_MS: Number = 6000
val FILES_LIST_QUERY_TIMEOUT_MS: Number = 5000
val FILE_DELETE_TIMEOUT_MS: Number = 5000
val BLE_ACCESS_PREPARE_TIMEOUT_MS: Number = 30000
val REALTIME_STREAM_DISPATCH_FRAME_COUNT: Number = 8
val REALTIME_STREAM_DISPATCH_MAX_BYTES: Number = 4096
val REALTIME_STREAM_DISPATCH_MAX_WAIT_MS: Number = 120

/**
 * Exceeds CONNECT_RECOVERY_SCAN_TIMEOUT_MS by 10000 ms, so a full recovery scan fits within one
 * attempt's lifetime.
 */
val CONNECTION_ATTEMPT_MAX_LIFETIME_MS: Number = 130000
val CONNECTION_CALLBACK_REBIND_TIMEOUT_MS: Number = 5000
/**
 * 5000 / 150 allows about 33 polls before the rebind times out.
 */
val CONNECTION_CALLBACK_REBIND_POLL_MS: Number = 150

/**
 * Only null takes the fallback; an empty string passes through unchanged.
 */
val safeString = { value: String?, fallback: String ->
    if (value == null) fallback else "$value"
}

val resolveManager = {
    PelbeDexBleManager.getInstance()
}

/**
 * The !! throws a NullPointerException if the app context is not yet available.
 */
val resolveApplication = {
    UTSAndroid.getAppContext()!!.getApplicationContext() as Application
}

/**
 * Falls back to the address when deviceId is null, and to an empty string when both are null; the
 * result is trimmed either way.
 */
val readDeviceId = { device: PelbeDexBleDevice ->
    safeString(device.deviceId, device.address ?: "").trim()
}
