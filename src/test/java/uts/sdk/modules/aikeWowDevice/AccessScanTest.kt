/*
 * Tests the aikeWowDevice module's BLE access checks, init, scanning and event delivery under
 * Robolectric, built on WowDeviceHost, which provides setUpHost, settle, grantBle, host, types and
 * events. settle() turns a module call into an object read through kind, value and errorCode.
 * Permission prompts are answered by answer(), which feeds results to UTSAndroid the way the
 * activity would. Tests read the module's shared state, such as scannedDevices, connectableDevices
 * and wowAppKey, directly.
 */
package uts.sdk.modules.aikeWowDevice

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.pelbedex.ble.data.PelbeDexBleDevice
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessScanTest : WowDeviceHost() {
	@Before
	fun setUp() = setUpHost()

	/**
	 * Runs the access check and reads its value as an AikeWowDeviceBleAccessResult.
	 */
	private fun access() = settle(checkWowDeviceBleAccess()).value as AikeWowDeviceBleAccessResult

	/**
	 * Answers the latest permission request: every requested permission is granted or every one is
	 * denied.
	 */
	private fun answer(grant: Boolean) {
		val request = shadowOf(host).lastRequestedPermission
		if (grant) {
			// Permissions are granted before the result is delivered, so the module sees them when
			// it checks again.
			grantBle()
		}
		val results = IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
		UTSAndroid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
	}

	@Test
	fun accessStatusFollowsPermissionsThenBluetoothThenLocation() {
		// No permissions and no rationale: unauthorized, and the module may still ask.
		assertEquals(listOf("unauthorized", "BLE_PERMISSION_UNAUTHORIZED", "true"), access().let { listOf(it.status, it.errorCode, "" + it.canRequestAgain) })
		shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(android.Manifest.permission.BLUETOOTH_SCAN, true)
		// Once a rationale would be shown, the status becomes denied; the user can still be asked,
		// so settings are not suggested.
		assertEquals(listOf("denied", "true", "false"), access().let { listOf(it.status, "" + it.canRequestAgain, "" + it.shouldOpenSettings) })
		grantBle()
		val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
		shadowOf(adapter).setEnabled(false)
		// With permissions granted, the adapter state is checked next: Bluetooth off comes before
		// any location check.
		assertEquals(listOf("bluetoothOff", "BLUETOOTH_OFF", "true"), access().let { listOf(it.status, it.errorCode, "" + it.permissionRequested) })
		shadowOf(adapter).setEnabled(true)
		val location = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
		shadowOf(location).setLocationEnabled(false)
		// Location is checked only once Bluetooth is on.
		assertEquals("locationOff", access().status)
		shadowOf(location).setLocationEnabled(true)
		val ready = access()
		// When ready, errorCode is an empty string.
		assertEquals(listOf("authorized", "true", ""), listOf(ready.status, "" + ready.ready, ready.errorCode))
	}

	@Test
	fun prepareAsksForWhatIsMissingAndGivesUpAfterItsTimeout() {
		val denied = settle(prepareWowDeviceBleAccess())
		// The call stays pending until the prompt is answered; the same settled object is read
		// after answer(), so its value reflects the later outcome.
		assertEquals("pending", denied.kind)
		answer(false)
		// Robolectric shows no rationale after a denial: the user said "don't ask again".
		assertEquals(listOf("denied", "false", "true"), (denied.value as AikeWowDeviceBleAccessResult).let { listOf(it.status, "" + it.canRequestAgain, "" + it.shouldOpenSettings) })
		// Without an answer, once the prepare timeout passes the result is given up with status
		// checking.
		val unanswered = settle(prepareWowDeviceBleAccess(), BLE_ACCESS_PREPARE_TIMEOUT_MS.toLong())
		assertEquals("checking", (unanswered.value as AikeWowDeviceBleAccessResult).status)
		val granted = settle(prepareWowDeviceBleAccess())
		answer(true)
		assertEquals(listOf("authorized", "true"), (granted.value as AikeWowDeviceBleAccessResult).let { listOf(it.status, "" + it.permissionRequested) })
	}

	@Test
	fun initKeepsTheKeyAndReportsTheSdkVersion() {
		val options = AikeWowDeviceInitOptionsJSONObject()
		options.appKey = "0123456789abcdef"
		val state = runBlocking { initWowDeviceByJs(options).await() }
		assertTrue(state.initialized)
		assertEquals("24", state.bleSdkVersion)
		assertEquals("0123456789abcdef", wowAppKey)
	}

	private val state get() = settle(getWowDeviceState()).value as AikeWowDeviceState

	@Test
	fun scanFindsTheDeviceWithItsAbilities() {
		grantBle()
		settle(initWowDevice(AikeWowDeviceInitOptions("0123456789abcdef")))
		// After 100 ms the scan call has resolved and scanning continues until it is stopped.
		assertEquals("resolve", settle(startWowDeviceScan(null), 100).kind)
		assertTrue(state.scanning)
		assertFalse((settle(stopWowDeviceScan()).value as AikeWowDeviceState).scanning)
		assertEquals(listOf("scanStarted", "deviceFound", "scanFinished"), types())
		@Suppress("UNCHECKED_CAST")
		val info = (settle(getWowScannedDevices()).value as UTSArray<AikeWowDeviceInfo>).single()
		assertEquals(listOf("11:22:33:44:55:66", "WOW-NOTE", "606", "PDX001", "A1"), listOf(info.deviceId, info.name, info.deviceCode, info.idMark, info.sku))
		assertEquals(listOf(true, true, true, true, true, false, false), listOf(info.supportStorage, info.supportWifi, info.supportFlashNote, info.supportMeetingRecord, info.supportAiNotes, info.supportNetwork, info.connected))
	}

	@Test
	fun scanFiltersByNamePrefixAndDeviceCode() {
		grantBle()
		settle(initWowDevice(AikeWowDeviceInitOptions("0123456789abcdef")))
		// namePrefix matches the start of the name: "WOW" finds WOW-NOTE, "NOTE" does not;
		// manufacturerCode matches the device code 606.
		val found = listOf(AikeWowDeviceScanOptions(namePrefix = "WOW"), AikeWowDeviceScanOptions(namePrefix = "NOTE"), AikeWowDeviceScanOptions(manufacturerCode = "606"), AikeWowDeviceScanOptions(manufacturerCode = "601")).map {
			settle(startWowDeviceScan(it), 100)
			settle(stopWowDeviceScan())
			// The counts drop back to 0, so each new scan starts with an empty scannedDevices.
			scannedDevices.size
		}
		assertEquals(listOf(1, 0, 1, 0), found)
	}

	@Test
	fun scanNeedsTheActivityAndThePermissions() {
		UTSAndroid.setUniActivity(null)
		// With no activity set, the scan fails before any permission request.
		assertEquals("ANDROID_ACTIVITY_MISSING", settle(startWowDeviceScan(null)).errorCode)
		UTSAndroid.setUniActivity(host)
		val denied = settle(startWowDeviceScan(null))
		answer(false)
		assertEquals("BLE_PERMISSION_DENIED", denied.errorCode)
		// A denial is also kept in the module state.
		assertEquals("BLE_PERMISSION_DENIED", state.errorCode)
	}

	@Test
	fun theConnectableCacheKeepsTheNewestDevices() {
		val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
		// Adds 65 devices, 00 through 40 in hex.
		for (i in 0..64) {
			upsertScannedDevice(PelbeDexBleDevice(adapter.getRemoteDevice(String.format("00:00:00:00:00:%02X", i))))
		}
		// scannedDevices keeps all 65 while connectableDevices holds at most 64, dropping the
		// oldest, 00.
		assertEquals(listOf(65, 64), listOf(scannedDevices.size, connectableDevices.size))
		assertEquals("00:00:00:00:00:01", readDeviceId(connectableDevices[0]))
		// Upserting a known device moves it to the newest end of the connectable list without
		// adding to scannedDevices.
		upsertScannedDevice(connectableDevices[0])
		assertEquals("00:00:00:00:00:01", readDeviceId(connectableDevices[63]))
		assertEquals(65, scannedDevices.size)
	}

	@Test
	fun eventsGoToTheLatestListenerUntilOff() {
		val calls = ArrayList<Any?>()
		onWowDeviceEventByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = calls.add(args[0])
		})
		grantBle()
		settle(initWowDevice(AikeWowDeviceInitOptions("0123456789abcdef")))
		settle(startWowDeviceScan(null), 100)
		// While a listener is registered, events go to it and not to the host's events list.
		assertEquals(listOf(2, 0), listOf(calls.size, events.size))
		offWowDeviceEventByJs()
		settle(stopWowDeviceScan())
		// After off, the scan's later events no longer reach the listener.
		assertEquals(2, calls.size)
	}
}
