package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.data.PelbeDexBleDevice
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.clearInterval
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setInterval
import io.dcloud.uts.setTimeout

val rebindConnectedWowDeviceCallbacks = fun(device: PelbeDexBleDevice, target: String): UTSPromise<AikeWowDeviceState>
{
	// Captured before connecting is set to true below, so source records the state the rebind
	// started from.
	val source = if (connecting) "connecting" else "connected"
	// Shared by fail and reconnect so that only the first of the poll, the timeout or a disconnect
	// error settles the promise.
	var finished = false
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				// 断开已没有当前回调的旧 native 连接，等它释放后用新回调重新连接。
				val manager = resolveManager()
				var intervalId: Any = 0
				var timeoutId: Any = 0
				// A timer id of 0 means no timer, and ids are reset after clearing, so calling
				// this again does nothing.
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
					startResolvedWowDeviceConnection(device, "callback-rebind-" + source).then(fun(nextState: AikeWowDeviceState){
						onSuccess(nextState)
					}).catch<Unit>(fun(error: Any?){
						// A null rejection is swapped for a failed state so the caller always gets
						// a reason.
						if (error == null) {
							onFailure(buildFailedState("CONNECT_CALLBACK_REBIND_FAILED", "重新绑定设备回调失败"))
							return
						}
						onFailure(error)
					})
				}
				invalidateConnectionAttempts("callback-rebind")
				clearReconnectTimer()
				clearKeepAliveTimer()
				clearPreparedCallbacks()
				clearFileTransferState(device, "callback-rebind")
				selectedDevice = device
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
					// This runs before any timer is started, so there is nothing left running.
					fail("断开旧设备连接失败：" + "" + e)
					return@UTSPromise
				}
				// Whichever comes first wins: the poll seeing the old connection released, or the
				// timeout. The finished flag ignores the other.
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

val startWowDeviceScan = fun(optionsParam: AikeWowDeviceScanOptions): UTSPromise<AikeWowDeviceState>{
	return UTSPromise<AikeWowDeviceState>{ onSuccess, onFailure ->
				val options = optionsParam
				val activity = UTSAndroid.getUniActivity()
				if (activity == null) {
					onFailure(buildFailedState("ANDROID_ACTIVITY_MISSING", "获取 Android Activity 失败"))
					return@UTSPromise
				}
				// allRight is false unless both scan and fine-location permissions are granted.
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
