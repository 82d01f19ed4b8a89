package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

// Function slots that the JS-facing entry points call, and the JS wrappers that turn each call into a Deferred.
val checkWowDeviceBleAccess: () -> UTSPromise<AikeWowDeviceBleAccessResult>
val prepareWowDeviceBleAccess: () -> UTSPromise<AikeWowDeviceBleAccessResult>
val initWowDevice: (AikeWowDeviceInitOptions) -> UTSPromise<AikeWowDeviceState>
val startWowDeviceScan: (AikeWowDeviceScanOptions?) -> UTSPromise<AikeWowDeviceState>
val stopWowDeviceScan: () -> UTSPromise<AikeWowDeviceState>
val connectWowDevice: (String) -> UTSPromise<AikeWowDeviceState>
val disconnectWowDevice: () -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceBasicInfo: () -> UTSPromise<AikeWowDeviceState>
val registerWowDeviceFilesCallback: () -> UTSPromise<AikeWowDeviceState>
val registerWowDeviceChildCallback: () -> UTSPromise<AikeWowDeviceState>
val registerWowDeviceNetworkCallback: () -> UTSPromise<AikeWowDeviceState>
val prepareWowDeviceAfterConnected: () -> UTSPromise<AikeWowDeviceState>
val configureWowDeviceConnection: (AikeWowDeviceConnectionOptions?) -> UTSPromise<AikeWowDeviceState>
val ensureWowDeviceConnected: () -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceFilesList: () -> UTSPromise<AikeWowDeviceState>
val readWowDeviceInfo: () -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceCallAndEdr: () -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceSwitch: () -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceBattery: () -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceVersion: () -> UTSPromise<AikeWowDeviceState>
val startWowMeetingRecord: () -> UTSPromise<AikeWowDeviceState>
val stopWowMeetingRecord: () -> UTSPromise<AikeWowDeviceState>
val startWowCallRecord: () -> UTSPromise<AikeWowDeviceState>
val stopWowCallRecord: () -> UTSPromise<AikeWowDeviceState>
val pauseWowRecord: () -> UTSPromise<AikeWowDeviceState>
val resumeWowRecord: () -> UTSPromise<AikeWowDeviceState>
val startWowFlashNote: () -> UTSPromise<AikeWowDeviceState>
val stopWowFlashNote: () -> UTSPromise<AikeWowDeviceState>
val markWowRecord: () -> UTSPromise<AikeWowDeviceState>
val downloadWowDeviceFile: (AikeWowDeviceFileOptions) -> UTSPromise<AikeWowDeviceState>
val stopWowDeviceFileDownload: () -> UTSPromise<AikeWowDeviceState>
val deleteWowDeviceFile: (AikeWowDeviceDeleteFileOptions) -> UTSPromise<AikeWowDeviceState>
val switchWowDeviceWifi: (AikeWowDeviceWifiOptions) -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceSystemWifiEnabled: () -> UTSPromise<Boolean>
val openWowDeviceSystemWifiSettings: () -> UTSPromise<Boolean>
val openWowDeviceSystemBluetoothSettings: () -> UTSPromise<Boolean>
val openWowDeviceSystemLocationSettings: () -> UTSPromise<Boolean>
val startWowDeviceOta: (AikeWowDeviceOtaOptions) -> UTSPromise<AikeWowDeviceState>
val stopWowDeviceOta: () -> UTSPromise<AikeWowDeviceState>
val queryWowDeviceStorage: () -> UTSPromise<AikeWowDeviceState>
val confirmWowDeviceRecordingStopped: () -> UTSPromise<AikeWowDeviceState>
val getWowDeviceState: () -> UTSPromise<AikeWowDeviceState>
val getWowScannedDevices: () -> UTSPromise<UTSArray<AikeWowDeviceInfo>>
val takeWowDeviceStreamChunk: (Number) -> UTSPromise<AikeWowDeviceStreamChunk>
/**
 * The listener gets each event as an AikeWowDeviceEvent. The JS side reaches it only through
 * onWowDeviceEventByJs, which wraps the UTSCallback first.
 */
val onWowDeviceEvent: ((AikeWowDeviceEvent) -> Unit) -> Unit
/**
 * This slot takes no argument, so offWowDeviceEventByJs cannot say which registered listener to
 * remove.
 */
val offWowDeviceEvent: () -> Unit
public suspend fun checkWowDeviceBleAccessByJs(): Deferred<AikeWowDeviceBleAccessResult> {
    return checkWowDeviceBleAccess().toDeferred()
}
public suspend fun prepareWowDeviceBleAccessByJs(): Deferred<AikeWowDeviceBleAccessResult> {
    return prepareWowDeviceBleAccess().toDeferred()
}
public suspend fun initWowDeviceByJs(options: AikeWowDeviceInitOptionsJSONObject): Deferred<AikeWowDeviceState> {
    // Only appKey is copied from the JS object. Any field added to AikeWowDeviceInitOptions stays
    // at its default for JS callers until it is copied here as well.
    return initWowDevice(AikeWowDeviceInitOptions(appKey = options.appKey)).toDeferred()
}
public suspend fun startWowDeviceScanByJs(options: AikeWowDeviceScanOptionsJSONObject): Deferred<AikeWowDeviceState> {
    // This wrapper always builds a non-null options object, even when both fields are absent. The
    // null case of the startWowDeviceScan slot is never reached from here.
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
    // All five connection settings are copied by name into a new options object that is never
    // null. A new setting must be added here too, or JS calls will drop it.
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
    // All nine fields are copied one by one, including the three batch lists. A field left out
    // here is silently lost for JS callers.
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
    // The three bind flags are copied as they are, with no checks or defaults added in this
    // wrapper.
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
/**
 * seq is passed on unchanged as a Number. No range or integer check is done here.
 */
public suspend fun takeWowDeviceStreamChunkByJs(seq: Number): Deferred<AikeWowDeviceStreamChunk> {
    return takeWowDeviceStreamChunk(seq).toDeferred()
}
/**
 * Event delivery goes through the onWowDeviceEvent slot, which receives a plain Kotlin function
 * instead of the UTSCallback.
 */
public fun onWowDeviceEventByJs(callback: UTSCallback): Unit {
    // The JS callback is wrapped once and the wrapper is cached on the callback for reuse.
    onWowDeviceEvent(if (callback.fnJS != null) {
        // When the callback is registered again, the cached wrapper is reused, so the slot gets
        // the same function instance each time.
        callback.fnJS
    } else {
        // On the first registration the wrapper is stored in callback.fnJS before it is passed on.
        // Each event is forwarded to callback.invoke unchanged.
        callback.fnJS = fun(event: AikeWowDeviceEvent){
            callback.invoke(event)
        }
        // The cast below assumes fnJS holds a one-argument function that takes an
        // AikeWowDeviceEvent. Whatever else is in fnJS is passed on as if it were one.
        callback.fnJS
    } as (event: AikeWowDeviceEvent) -> Unit)
}
/**
 * Removal goes entirely through the offWowDeviceEvent slot. The cached fnJS wrapper on the
 * callback is left as it is.
 */
public fun offWowDeviceEventByJs(): Unit {
    offWowDeviceEvent()
}
/**
 * This function never returns normally, because it always throws the Throwable it is given. The
 * RuntimeException return type lets a caller write "throw rethrow(e)" where an expression is
 * needed. The type parameter T is not used in the body.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}
