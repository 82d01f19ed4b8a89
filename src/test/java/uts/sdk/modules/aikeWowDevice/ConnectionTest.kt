package uts.sdk.modules.aikeWowDevice

import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelbedex.ble.PelbeDexBleManager
import com.pelbedex.ble.data.PelbeDexBleDevice
import com.pelbedex.device.RecorderDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : WowDeviceHost() {
	@Before
	fun setUp() = setUpHost()

	private val manager get() = PelbeDexBleManager.getInstance()

	private fun bluetooth(on: Boolean) = shadowOf((RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(on)

	private fun configure(autoReconnect: Boolean, keepAlive: Boolean, interval: Number?, max: Number?) =
		settle(configureWowDeviceConnection(AikeWowDeviceConnectionOptions(autoReconnect = autoReconnect, keepAlive = keepAlive, reconnectIntervalMs = interval, keepAliveIntervalMs = interval, maxReconnectAttempts = max)))

	@Test
	fun connectRunsUpToTheLicenceCheckWhichRefusesTheAppKey() {
		init()
		configure(true, false, null, null)
		val found = scanDevice()
		events.clear()
		assertTrue((settle(connectWowDevice(readDeviceId(found))).value as AikeWowDeviceState).connecting)
		idle(5000)
		assertEquals(listOf("connectStart", "connectSuccess", "blePrepared", "bleFailed", "disconnected"), types())
		assertEquals("APP_KEY", events[3].errorCode)
		assertFalse(connected || connecting || manager.isConnected(found))
	}

	@Test
	fun connectBelowProtocol21EndsInTheSdkFailure() {
		RecorderDevice("2A:4B:6C:8D:0E:1F", "OLDREC-20", "606", "PDX001", abilities, PelbeDexBleDevice.PROTOCOL_VERSION_20).powerOn()
		init()
		scanDevice()
		val old = connectableDevices.first { readDeviceId(it) == "2A:4B:6C:8D:0E:1F" }
		events.clear()
		settle(connectWowDevice("2A:4B:6C:8D:0E:1F"))
		idle(15000)
		assertEquals(listOf("connectStart", "connectSuccess", "blePrepared", "bleFailed", "disconnected"), types())
		assertEquals("SDK", events[3].errorCode)
		assertFalse(connected || connecting || manager.isConnected(old))
	}

	@Test
	fun connectBehindTheCheckPreparesTheDeviceForUse() {
		val found = session()
		assertTrue(connected && blePrepared && manager.isConnected(found))
		assertEquals(readDeviceId(found), preparedCallbacksDeviceId)
		val attempt = activeConnectionAttemptId
		assertTrue((settle(connectWowDevice(readDeviceId(found))).value as AikeWowDeviceState).connected)
		assertEquals(attempt, activeConnectionAttemptId)
		val registered = listOf(registerWowDeviceFilesCallback(), registerWowDeviceChildCallback(), registerWowDeviceNetworkCallback(), prepareWowDeviceAfterConnected()).map { settle(it).kind }
		assertEquals(listOf("resolve", "resolve", "resolve", "resolve"), registered)
		assertTrue(links.last().filesReceiver.callback is WowFilesCallback && links.last().childCallback is WowChildCallback)
		settle(disconnectWowDevice(), 100)
		assertEquals("DEVICE_NOT_CONNECTED", settle(registerWowDeviceFilesCallback()).errorCode)
	}

	@Test
	fun anUnknownIdIsLookedForUntilTheRecoveryScanTimesOut() {
		init()
		grantBle()
		val missing = settle(connectWowDevice("AA:BB:CC:DD:EE:FF"))
		idle(CONNECT_RECOVERY_SCAN_TIMEOUT_MS.toLong() - 1000)
		assertEquals("pending", missing.kind)
		idle(CONNECT_RECOVERY_SCAN_STEP_MS.toLong())
		assertEquals("DEVICE_NOT_FOUND", missing.errorCode)
		assertEquals(20, types().count { it == "scanStarted" })
		connectBehindTheCheck()
		connectableDevices.clear()
		val found = settle(connectWowDevice("11:22:33:44:55:66"), 500)
		assertEquals("pending", found.kind)
		idle(CONNECT_RECOVERY_SCAN_STEP_MS.toLong())
		assertEquals("resolve", found.kind)
		assertTrue(connected)
	}

	@Test
	fun theRecoveryScanLooksForTheIdWhateverTheLastScansFilters() {
		init()
		grantBle()
		settle(startWowDeviceScan(AikeWowDeviceScanOptions(namePrefix = "LUMA")), 100)
		settle(stopWowDeviceScan())
		connectBehindTheCheck()
		val found = settle(connectWowDevice("11:22:33:44:55:66"), CONNECT_RECOVERY_SCAN_STEP_MS.toLong() + 500)
		assertEquals("resolve", found.kind)
		assertTrue(connected)
	}

	@Test
	fun aDropIsReconnectedUpToTheMaximumAndAManualDisconnectIsNot() {
		val found = session()
		configure(true, false, 10, 2)
		assertEquals(MIN_RECONNECT_INTERVAL_MS, reconnectIntervalMs)
		bluetooth(false)
		drop(found)
		idle(5000)
		assertEquals(listOf("disconnected", "connectFailed", "connectFailed"), types())
		bluetooth(true)
		assertTrue((settle(ensureWowDeviceConnected(), 500).value as AikeWowDeviceState).connecting)
		assertTrue(connected)
		assertEquals(0, reconnectAttempts.toInt())
		events.clear()
		settle(disconnectWowDevice(), 5000)
		assertEquals(listOf("disconnected"), types())
		assertFalse(connected || connecting)
	}

	@Test
	fun keepAliveSendsTheActiveCommandOnItsInterval() {
		session()
		configure(false, true, 500, null)
		assertEquals(MIN_KEEP_ALIVE_INTERVAL_MS, keepAliveIntervalMs)
		device.received.clear()
		idle(MIN_KEEP_ALIVE_INTERVAL_MS.toLong() * 2 + 100)
		assertEquals(2, device.received.count { it == "*APP#active#" })
		configure(false, false, null, null)
		idle(MIN_KEEP_ALIVE_INTERVAL_MS.toLong() * 2)
		assertEquals(2, device.received.count { it == "*APP#active#" })
	}

	@Test
	fun ensureConnectsTheSelectedDeviceAgainAfterADrop() {
		assertEquals("DEVICE_NOT_SELECTED", settle(ensureWowDeviceConnected()).errorCode)
		val found = session()
		val attempt = activeConnectionAttemptId
		settle(ensureWowDeviceConnected())
		assertEquals(attempt, activeConnectionAttemptId)
		drop(found)
		assertFalse(connected)
		settle(ensureWowDeviceConnected(), 500)
		assertTrue(connected && blePrepared)
		assertEquals(attempt.toInt() + 1, activeConnectionAttemptId.toInt())
	}

	@Test
	fun callbacksOfAnOlderAttemptAreIgnored() {
		val found = session()
		val stale = WowConnectCallback()
		stale.attemptId = activeConnectionAttemptId.toInt() - 1
		stale.targetId = readDeviceId(found)
		stale.onDisConnected(false, found, links.last().bleManager.getBluetoothGatt(found), 0)
		val staleBle = WowBleCallback()
		staleBle.attemptId = stale.attemptId
		staleBle.targetId = stale.targetId
		staleBle.onBleFailed(com.pelbedex.ble.data.ErrorType.APP_KEY)
		idle(0)
		assertTrue(connected && blePrepared)
		assertEquals(listOf<String>(), types())
	}

	@Test
	fun anAttemptThatNeverConnectsFailsAtTheEndOfItsLifetime() {
		init()
		val found = scanDevice()
		androidConnectionInvoker = fun(_device: PelbeDexBleDevice, _source: String, _attemptId: Number) {}
		events.clear()
		settle(connectWowDevice(readDeviceId(found)), CONNECTION_ATTEMPT_MAX_LIFETIME_MS.toLong())
		assertEquals(listOf("connectFailed"), types())
		assertEquals("CONNECT_TIMEOUT", events[0].errorCode)
		assertFalse(connecting)
	}

	@Test
	fun callbacksTheModuleLostAreReplacedWhileTheSdkStillHoldsTheLink() {
		val found = session()
		invalidateConnectionAttempts("reload")
		connected = false
		val rebind = settle(connectWowDevice(readDeviceId(found)))
		assertTrue(connectionCallbackRebindPromise != null && connecting)
		idle(CONNECTION_CALLBACK_REBIND_POLL_MS.toLong() * 2 + 500)
		assertEquals("resolve", rebind.kind)
		assertNull(connectionCallbackRebindPromise)
		assertTrue(connected && blePrepared && manager.isConnected(found))
		assertEquals(2, links.size)
	}
}
