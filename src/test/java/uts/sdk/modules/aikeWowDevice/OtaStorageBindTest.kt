package uts.sdk.modules.aikeWowDevice

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import com.pelbedex.ble.data.PelbeDexBleDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtaStorageBindTest : WowDeviceHost() {
	@Before
	fun setUp() = setUpHost()

	/** Starts the OTA of an image whose header names the device it is for, then 2500 bytes of firmware. */
	private fun ota(head: String = "606#PDX001#A1#2.4.0#"): io.dcloud.uts.UTSPromise<AikeWowDeviceState> {
		val file = File(RuntimeEnvironment.getApplication().cacheDir, "ota.bin")
		file.writeBytes(head.toByteArray() + ByteArray(2500) { (it * 13).toByte() })
		return startWowDeviceOta(AikeWowDeviceOtaOptions(file.path))
	}

	@Test
	fun otaUpdatesTheDeviceWithProgressAndRefusesASecondStart() {
		preparedSession()
		val first = ota()
		assertTrue(otaRunning)
		assertEquals("DEVICE_BUSY", settle(ota(), 1000).errorCode)
		assertEquals("resolve", settle(first).kind)
		assertEquals(listOf("otaPrepared", "otaProgress", "otaProgress", "otaProgress", "otaSuccess"), types())
		assertEquals(listOf(1024, 2500), listOf(events[1].data["current"], events[3].data["total"]))
		assertFalse(otaRunning)
		assertEquals("2.4.0", device.firmwareVersion)
	}

	@Test
	fun aBadOrMissingImageFailsWithItsReason() {
		preparedSession()
		assertEquals("resolve", settle(ota("606#PDX001#B2#2.4.0#"), 100).kind)
		assertEquals(listOf("otaFailed"), types())
		assertEquals("OTA_FAILED", events[0].errorCode)
		assertTrue(events[0].errorMessage.contains("SKU_NOT_MATCH"))
		assertFalse(otaRunning)
		assertEquals("OTA_FILE_NOT_FOUND", settle(startWowDeviceOta(AikeWowDeviceOtaOptions("/no/such/image.bin"))).errorCode)
	}

	@Test
	fun otaStopEndsTheUpdate() {
		preparedSession()
		onWowDeviceEvent {
			events.add(it)
			if (it.type == "otaProgress") {
				stopWowDeviceOta()
			}
		}
		settle(ota(), 1000)
		assertEquals(listOf("otaPrepared", "otaProgress"), types())
		assertFalse(otaRunning)
		assertEquals("2.3.1", device.firmwareVersion)
	}

	@Test
	fun belowProtocol23TheStopIsIgnoredAndTheUpdateStaysBusyToItsEnd() {
		preparedSession().protocolVersion = PelbeDexBleDevice.PROTOCOL_VERSION_22
		val busyAfterStop = ArrayList<Boolean>()
		onWowDeviceEvent {
			events.add(it)
			if (it.type == "otaProgress" && busyAfterStop.isEmpty()) {
				stopWowDeviceOta()
				busyAfterStop.add(otaRunning)
			}
		}
		settle(ota(), 1000)
		assertEquals(listOf(true), busyAfterStop)
		assertEquals("otaSuccess", types().last())
		assertFalse(otaRunning)
	}

	@Test
	fun storageIsQueriedAndFormattedButNotDuringATransfer() {
		device.addRecording("A.opus", 1, ByteArray(5000))
		preparedSession()
		settle(queryWowDeviceStorage(), 500)
		fileTransferActive = true
		assertEquals("DEVICE_BUSY", settle(formatWowDeviceStorage()).errorCode)
		fileTransferActive = false
		settle(formatWowDeviceStorage(), 500)
		assertEquals(listOf("deviceStorage", "formatStorage"), types())
		assertEquals(listOf<Any?>(67108864L, 67108864L - 5000), listOf(events[0].data["totalSpace"], events[0].data["freeSpace"]))
		assertEquals(listOf<Any?>(true, 67108864L), listOf(events[1].data["status"], events[1].data["freeSpace"]))
		assertTrue(device.recordings.isEmpty())
	}

	@Test
	fun theDeviceIsBoundAndUnbound() {
		preparedSession()
		settle(bindWowDevice(AikeWowDeviceBindOptions(isBound = true)), 500)
		assertEquals(0x40, device.states.toInt() and 0x40)
		settle(bindWowDevice(AikeWowDeviceBindOptions(isBound = false, cleanPara = true)), 500)
		assertEquals(0, device.states.toInt() and 0x40)
		assertEquals(listOf("boundState", "unboundState"), types())
		assertEquals(listOf<Any?>(true, true, true), listOf(events[0].data["status"], events[0].data["isBound"], events[1].data["status"]))
		assertTrue(device.received.contains("*APP#unbound#1#0#"))
	}

	@Test
	fun systemWifiIsReportedAsThePhoneHasIt() {
		val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
		wifi.setWifiEnabled(false)
		assertEquals(false, settle(queryWowDeviceSystemWifiEnabled()).value)
		wifi.setWifiEnabled(true)
		assertEquals(true, settle(queryWowDeviceSystemWifiEnabled()).value)
	}

	@Test
	fun eachSettingsScreenIsStartedFromTheUniActivity() {
		val started = listOf(openWowDeviceSystemWifiSettings, openWowDeviceSystemBluetoothSettings, openWowDeviceSystemLocationSettings).map {
			assertEquals(true, settle(it()).value)
			shadowOf(host).nextStartedActivity.action
		}
		assertEquals(listOf(Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS), started)
	}
}
