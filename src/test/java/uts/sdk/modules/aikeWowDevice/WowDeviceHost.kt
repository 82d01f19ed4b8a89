package uts.sdk.modules.aikeWowDevice

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.bluetooth.BluetoothGatt
import com.pelbedex.ble.BleManager
import com.pelbedex.ble.PelbeDexBleManager
import com.pelbedex.ble.PreparedSession
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth
import com.pelbedex.ble.callback.BleGattCallback
import com.pelbedex.ble.callback.BleNotifyCallback
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback
import com.pelbedex.ble.data.BleDevice
import com.pelbedex.ble.exception.BleException
import com.pelbedex.ble.data.PelbeDexBleDevice
import com.pelbedex.device.RecorderDevice
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test code only: the host activity, the stand-in device in range, the module's state as a fresh
 * load of the module leaves it, and the events and promise results the tests read.
 */
open class WowDeviceHost {
	// storage, Wi-Fi v2, child-parent, flash note, mark, pause/resume, Bluetooth, meeting and call recording
	val abilities = (1 shl 31) or (1 shl 22) or (1 shl 21) or (1 shl 19) or (1 shl 18) or (1 shl 17) or (1 shl 26) or (1 shl 29) or (1 shl 28)
	lateinit var host: Activity
	lateinit var device: RecorderDevice
	val events = ArrayList<AikeWowDeviceEvent>()

	fun setUpHost() {
		host = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(host)
		val app = RuntimeEnvironment.getApplication()
		shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
		device = RecorderDevice("11:22:33:44:55:66", "WOW-NOTE", "606", "PDX001", abilities, PelbeDexBleDevice.PROTOCOL_VERSION_24)
		device.powerOn()
		resetModule()
		onWowDeviceEvent { events.add(it) }
	}

	fun grantBle() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
	}

	fun resetModule() {
		PelbeDexBleManager.getInstance().cancelScan()
		val device = selectedDevice
		if (device != null) {
			PelbeDexBleManager.getInstance().disconnect(device)
		}
		idle(0)
		invalidateConnectionAttempts("test")
		clearReconnectTimer()
		clearKeepAliveTimer()
		initialized = false
		scanning = false
		connecting = false
		connected = false
		blePrepared = false
		recording = false
		selectedDevice = null
		scannedDevices = UTSArray()
		connectableDevices = UTSArray()
		eventCallback = null
		lastErrorCode = ""
		lastErrorMessage = ""
		bleAccessDoNotAskAgain = false
		manualDisconnecting = false
		autoReconnectEnabled = false
		keepAliveEnabled = false
		reconnectAttempts = 0
		connectRecoveryTargetDeviceId = ""
		connectionCallbackRebindPromise = null
		connectionCallbackRebindTargetId = ""
		androidConnectionInvoker = null
		links.clear()
		closeRecordStreamOutput(null, "test")
		recordStreamChunks = UTSArray()
		recordStreamAggregateLastSeq = -1
		streamChunkSeq = 0
		events.clear()
	}

	fun init() = settle(initWowDevice(AikeWowDeviceInitOptions("0123456789abcdef")))

	/** Scans, and returns the stand-in device as the module found it. */
	fun scanDevice(): PelbeDexBleDevice {
		grantBle()
		settle(startWowDeviceScan(null), 100)
		settle(stopWowDeviceScan())
		return connectableDevices.last()
	}

	/**
	 * Test code only: the module's connections get a link wired as PelbeDexBleBluetooth.connect
	 * wires it, without the key exchange, so the session stays behind the licence check. The SDK's
	 * link is kept in links, newest last.
	 */
	val links = ArrayList<PelbeDexBleBluetooth>()

	fun connectBehindTheCheck() {
		androidConnectionInvoker = fun(device: PelbeDexBleDevice, source: String, attemptId: Number) {
			val ble = WowBleCallback()
			val connect = WowConnectCallback()
			ble.attemptId = attemptId
			ble.targetId = readDeviceId(device)
			ble.source = source
			connect.attemptId = attemptId
			connect.targetId = readDeviceId(device)
			connect.source = source
			val link = PelbeDexBleBluetooth(device, null, ble)
			links.add(link)
			val controller = PelbeDexBleManager.getInstance().pelbeDexBleBluetoothController
			val gattLayer = BleManager.getInstance()
			gattLayer.connect(device, object : BleGattCallback() {
				override fun onStartConnect() = connect.onStartConnect(device)
				override fun onConnectFail(bleDevice: BleDevice, exception: BleException) = connect.onConnectFail(device, exception)
				override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
					link.primaryService = gatt.getService(RecorderDevice.PRIMARY_SERVICE)
					link.writeCharacteristic = link.primaryService.getCharacteristic(RecorderDevice.WRITE_CHARACTERISTIC)
					link.notifyCharacteristic = link.primaryService.getCharacteristic(RecorderDevice.NOTIFY_CHARACTERISTIC)
					link.readCharacteristic = link.primaryService.getCharacteristic(RecorderDevice.READ_CHARACTERISTIC)
					gattLayer.setMtu(device, 512, object : PelbeDexBleMtuCallback {
						override fun onMtuChanged(mtu: Int) {
							gattLayer.notify(device, RecorderDevice.PRIMARY_SERVICE.toString(), RecorderDevice.NOTIFY_CHARACTERISTIC.toString(), object : BleNotifyCallback() {
								override fun onNotifySuccess() {
									controller.addBleBluetooth(link)
									connect.onConnectSuccess(device, gatt, status)
									ble.onBlePrepared()
								}
								override fun onNotifyFailure(exception: BleException) = throw AssertionError(exception.toString())
								override fun onCharacteristicChanged(data: ByteArray) = link.notifyCallback.onCharacteristicChanged(data)
							})
						}
						override fun onFailure(exception: BleException) = throw AssertionError(exception.toString())
					})
				}
				override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
					controller.removeBleBluetooth(link)
					link.commandTaskManager.clearTasks()
					connect.onDisConnected(isActiveDisConnected, device, gatt, status)
				}
			})
		}
	}

	/** A connected, prepared session with the stand-in device, behind the licence check. */
	fun session(): PelbeDexBleDevice {
		init()
		val found = scanDevice()
		connectBehindTheCheck()
		settle(connectWowDevice(readDeviceId(found)), 500)
		events.clear()
		return found
	}

	/** The link drops, as when the device goes out of range. */
	fun drop(device: PelbeDexBleDevice) {
		shadowOf(BleManager.getInstance().getBluetoothGatt(device)).notifyDisconnection(readDeviceId(device))
		idle(0)
	}

	fun idle(ms: Long) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
	}

	class Outcome {
		var kind = "pending"
		var value: Any? = null
		val errorCode get() = (value as AikeWowDeviceState).errorCode
	}

	/** The promise's outcome, "resolve" or "reject" once it settles; the main looper runs for ms first. */
	fun <T> settle(promise: UTSPromise<T>, ms: Long = 0): Outcome {
		val out = Outcome()
		promise.then { out.kind = "resolve"; out.value = it }.catch<Unit> { out.kind = "reject"; out.value = it }
		idle(ms)
		return out
	}

	fun types() = events.map { it.type }

	/**
	 * Test code only: the stand-in device found by a scan and connected as a prepared session behind
	 * the licence check (PreparedSession), owned by attempt 1, with no transfer, OTA or query left.
	 */
	fun preparedSession(): PelbeDexBleDevice {
		init()
		val found = scanDevice()
		clearFileTransferState(null, "test")
		clearFilesListQueryState()
		clearFileDeleteState()
		otaRunning = false
		val ble = WowBleCallback()
		ble.attemptId = 1
		ble.targetId = readDeviceId(found)
		PreparedSession.open(found, ble)
		selectedDevice = found
		markConnectionAttemptConnected(1, ble.targetId)
		ble.onBlePrepared()
		idle(0)
		events.clear()
		return found
	}
}
