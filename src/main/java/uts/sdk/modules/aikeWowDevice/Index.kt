package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.data.PelbeDexBleDevice
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise

/**
 * Each of these is lateinit and private to this file, so it must be assigned here before first
 * use; reading one earlier throws UninitializedPropertyAccessException.
 */
private lateinit var stopWowMeetingRecord: () -> UTSPromise<AikeWowDeviceState>

private lateinit var startWowCallRecord: () -> UTSPromise<AikeWowDeviceState>

private lateinit var stopWowCallRecord: () -> UTSPromise<AikeWowDeviceState>

private lateinit var pauseWowRecord: () -> UTSPromise<AikeWowDeviceState>

private lateinit var resumeWowRecord: () -> UTSPromise<AikeWowDeviceState>

private lateinit var startWowFlashNote: () -> UTSPromise<AikeWowDeviceState>

private lateinit var stopWowFlashNote: () -> UTSPromise<AikeWowDeviceState>

private lateinit var markWowRecord: () -> UTSPromise<AikeWowDeviceState>

/**
 * Unlike downloadWowDeviceFile, this needs the PelbeDexBleDevice itself; options may be null.
 */
private lateinit var startWowDeviceFileDownload: (bleDevice: PelbeDexBleDevice, options: AikeWowDeviceFileOptions?) -> UTSPromise<AikeWowDeviceState>

private lateinit var downloadWowDeviceFile: (options: AikeWowDeviceFileOptions?) -> UTSPromise<AikeWowDeviceState>

private lateinit var stopWowDeviceFileDownload: () -> UTSPromise<AikeWowDeviceState>

private lateinit var deleteWowDeviceFile: (options: AikeWowDeviceDeleteFileOptions?) -> UTSPromise<AikeWowDeviceState>

private lateinit var switchWowDeviceWifi: (options: AikeWowDeviceWifiOptions?) -> UTSPromise<AikeWowDeviceState>

/**
 * These system entries resolve to a Boolean, not to a device state.
 */
private lateinit var queryWowDeviceSystemWifiEnabled: () -> UTSPromise<Boolean>

private lateinit var openWowDeviceSystemWifiSettings: () -> UTSPromise<Boolean>

private lateinit var openWowDeviceSystemBluetoothSettings: () -> UTSPromise<Boolean>

private lateinit var openWowDeviceSystemLocationSettings: () -> UTSPromise<Boolean>

private lateinit var startWowDeviceOta: (options: AikeWowDeviceOtaOptions?) -> UTSPromise<AikeWowDeviceState>

private lateinit var stopWowDeviceOta: () -> UTSPromise<AikeWowDeviceState>

private lateinit var queryWowDeviceStorage: () -> UTSPromise<AikeWowDeviceState>

private lateinit var formatWowDeviceStorage: () -> UTSPromise<AikeWowDeviceState>

private lateinit var bindWowDevice: (options: AikeWowDeviceBindOptions?) -> UTSPromise<AikeWowDeviceState>

private lateinit var queryWowDeviceChargeStatus: () -> UTSPromise<AikeWowDeviceState>

private lateinit var queryWowDeviceEarPhoneBleStatus: () -> UTSPromise<AikeWowDeviceState>

private lateinit var confirmWowDeviceRecordingStopped: () -> UTSPromise<AikeWowDeviceState>

private lateinit var getWowDeviceState: () -> UTSPromise<AikeWowDeviceState>

private lateinit var getWowScannedDevices: () -> UTSPromise<UTSArray<AikeWowDeviceInfo>>

/**
 * The limit is nullable, so callers may pass null instead of a number.
 */
private lateinit var takeWowDeviceStreamChunk: (limit: Number?) -> UTSPromise<AikeWowDeviceStreamChunk>

private lateinit var onWowDeviceEvent: (listener: (event: AikeWowDeviceEvent) -> Unit) -> Unit

/**
 * Takes no listener argument, so a caller cannot pick which registered listener to drop.
 */
private lateinit var offWowDeviceEvent: () -> Unit
