package uts.sdk.modules.aikeWowDevice

import android.content.Context
import android.net.ConnectivityManager
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest : WowDeviceHost() {
	val first = ByteArray(3000) { (it * 7).toByte() }
	val second = ByteArray(500) { 5 }

	@Before
	fun setUp() {
		setUpHost()
		device.addRecording("A.opus", 1, first).addRecording("B.opus", 3, second)
	}

	private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	private val answered = HashSet<ConnectivityManager.NetworkCallback>()

	/** Lets time pass with the sockets' threads running, until done or 5 s; the host answers each new Wi-Fi request as Android would. */
	private fun await(done: () -> Boolean) {
		for (i in 0 until 500) {
			if (done()) {
				return
			}
			for (callback in ArrayList(shadowOf(connectivity).networkCallbacks)) {
				if (answered.add(callback)) {
					callback.onAvailable(ShadowNetwork.newInstance(1))
				}
			}
			Thread.sleep(10)
			idle(10)
		}
	}

	/** A prepared session whose file list the module and the SDK have. */
	private fun listed() {
		preparedSession()
		settle(queryWowDeviceFilesList(), 1000)
		events.clear()
	}

	/** Starts a download; nothing runs until the test lets time pass. */
	private fun download(sn: Int, name: String, offset: Int = 0, useWifi: Boolean = false) =
		downloadWowDeviceFile(AikeWowDeviceFileOptions(sn = sn, fileName = name, useWifi = useWifi, offsetInBytes = offset))

	private fun saved(name: String) = File(File(RuntimeEnvironment.getApplication().filesDir, "aikeWowDevice"), name)

	private fun data(type: String) = events.filter { it.type == type }.map { it.data }

	private fun statuses() = data("wifiStatus").map { it["wifiStatus"] }

	@Test
	fun theFilesListGivesTheDevicesFiles() {
		preparedSession()
		queryWowDeviceFilesList()
		assertTrue(filesListQueryInFlight)
		settle(queryWowDeviceFilesList(), 1000)
		assertEquals(1, device.received.count { it == "*APP#getlist#" })
		assertEquals(listOf("filesList"), types())
		val list = events[0].data
		assertEquals(listOf<Any?>(2, 1, "A.opus", 3000), listOf(list["count"], list["firstSn"], list["firstFileName"], list["firstFileSize"]))
		assertTrue((list["items"] as String).contains("\"sn\":2,\"name\":\"B.opus\",\"size\":500"))
		assertEquals("B.opus", readCachedFileName(2, ""))
		assertFalse(filesListQueryInFlight)
	}

	@Test
	fun aQueryWaitsForThePreparedLinkAndIsIgnoredWhileRecording() {
		preparedSession()
		blePrepared = false
		settle(queryWowDeviceFilesList())
		assertTrue(pendingFilesListQuery)
		blePrepared = true
		flushPendingFilesListQueryIfPrepared()
		idle(1000)
		assertEquals(listOf("filesList"), types())
		settle(startWowMeetingRecord(), 500)
		settle(queryWowDeviceFilesList(), 1000)
		assertTrue(types().contains("filesListIgnoredBusy"))
		assertEquals(1, device.received.count { it == "*APP#getlist#" })
		assertEquals("DEVICE_BUSY", settle(download(1, "A.opus")).errorCode)
	}

	@Test
	fun aFileIsDownloadedOverBle() {
		listed()
		val started = download(1, "A.opus")
		assertEquals("DEVICE_BUSY", settle(download(2, "B.opus"), 3000).errorCode)
		assertEquals("resolve", settle(started).kind)
		assertArrayEquals(first, saved("A.opus").readBytes())
		assertEquals(listOf(1, 3), data("fileStream").map { it["currentPacket"] }.let { listOf(it.first(), it.last()) })
		assertEquals(listOf<Any?>(saved("A.opus").path, 3000), data("fileSaved")[0].let { listOf(it["localPath"], it["downloadedBytes"]) })
		assertEquals(listOf<Any?>(1, false), data("filesFinished")[0].let { listOf(it["count"], it["useWifi"]) })
		assertFalse(fileTransferActive)
		assertEquals(2, device.recordings.size)
	}

	@Test
	fun aPacketThatCannotBeSavedStopsTheDownload() {
		listed()
		// the first packet finds a folder in the file's place, the later ones could be written
		saved("A.opus").mkdirs()
		onWowDeviceEvent {
			events.add(it)
			if (it.type == "fileStreamFailed") {
				saved("A.opus").delete()
			}
		}
		download(1, "A.opus")
		idle(3000)
		assertEquals(listOf("fileStreamFailed"), types().filter { it.startsWith("file") })
		assertFalse(fileTransferActive)
		assertTrue(device.received.contains("*APP#filecmd#0#"))
	}

	@Test
	fun eachFileOfABatchCountsItsOwnBytes() {
		listed()
		settle(downloadWowDeviceFile(AikeWowDeviceFileOptions(sn = 0, fileName = "", useWifi = false, offsetInBytes = 0,
			batchSns = UTSArray(1, 2), batchFileNames = UTSArray("A.opus", "B.opus"), batchOffsetsInBytes = UTSArray(0, 0))), 5000)
		assertArrayEquals(second, saved("B.opus").readBytes())
		assertEquals(listOf<Any?>(3000, 500), data("fileSaved").map { it["downloadedBytes"] })
	}

	@Test
	fun aFileIsDownloadedOverTheDevicesWifiWhichClosesAfterwards() {
		listed()
		download(1, "A.opus", useWifi = true)
		await { !fileTransferActive }
		idle(2000)
		assertArrayEquals(first, saved("A.opus").readBytes())
		assertEquals(listOf("OPENING", "OPENED", "CONNECTING", "CONNECTED", "STOPPING", "STOPPED"), statuses().distinct())
		assertEquals(listOf<Any?>(1, true), data("filesFinished")[0].let { listOf(it["count"], it["useWifi"]) })
		assertTrue(device.received.contains("*APP#wifi#0#"))
		assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
	}

	@Test
	fun aBatchIsDownloadedOverWifiFromItsOffsetsAndTheKeptHotspotServesTheNextDownload() {
		listed()
		saved("B.opus").parentFile!!.mkdirs()
		saved("B.opus").writeBytes(second.copyOf(100))
		settle(downloadWowDeviceFile(AikeWowDeviceFileOptions(sn = 0, fileName = "", useWifi = true, offsetInBytes = 0, keepWifiOpen = true,
			batchSns = UTSArray(1, 2), batchFileNames = UTSArray("A.opus", "B.opus"), batchOffsetsInBytes = UTSArray(0, 100))))
		await { !fileTransferActive }
		assertArrayEquals(first, saved("A.opus").readBytes())
		assertArrayEquals(second, saved("B.opus").readBytes())
		assertEquals(listOf<Any?>(listOf(0, 2, 1), listOf(1, 2, 2)), data("fileSaved").map { listOf(it["batchIndex"], it["batchTotal"], it["sn"]) })
		assertEquals(listOf<Any?>(2, true, true), data("filesFinished")[0].let { listOf(it["count"], it["batchTransfer"], it["keepWifiOpen"]) })
		assertTrue(device.received.contains("*APP#filect#0#2#1#0#100#"))
		assertFalse(statuses().contains("STOPPING"))
		events.clear()
		settle(downloadWowDeviceFile(AikeWowDeviceFileOptions(sn = 2, fileName = "B.opus", useWifi = true, autoDelete = true, offsetInBytes = 0)))
		await { !fileTransferActive }
		assertArrayEquals(second, saved("B.opus").readBytes())
		assertEquals(listOf("STOPPING", "STOPPED"), statuses().distinct())
		assertEquals(listOf("A.opus"), device.recordings.map { it.name })
	}

	@Test
	fun aBleTransferStoppedMidwayResumesFromItsOffset() {
		listed()
		onWowDeviceEvent {
			events.add(it)
			if (it.type == "fileStream") {
				stopWowDeviceFileDownload()
			}
		}
		download(1, "A.opus")
		idle(3000)
		assertFalse(fileTransferActive)
		assertEquals(listOf(1), data("fileStream").map { it["currentPacket"] })
		assertTrue(device.received.contains("*APP#filecmd#0#"))
		val kept = saved("A.opus").length().toInt()
		assertEquals(1200, kept)
		onWowDeviceEvent { events.add(it) }
		download(1, "A.opus", offset = kept)
		idle(3000)
		assertArrayEquals(first, saved("A.opus").readBytes())
		assertTrue(device.received.contains("*APP#opusfile#0#1#1#0#1200#"))
	}

	@Test
	fun aWifiTransferStopsBeforeAndAfterThePhoneJoined() {
		listed()
		settle(download(1, "A.opus", useWifi = true))
		stopWowDeviceFileDownload()
		assertTrue(fileTransferActive)
		await { !fileTransferActive }
		idle(1000)
		assertEquals(listOf("OPENING", "OPENED", "STOPPING", "STOPPED"), statuses())
		assertFalse(saved("A.opus").exists())
		events.clear()
		// Stopped once the phone has joined and asked for the file.
		onWowDeviceEvent {
			events.add(it)
			if (it.data["wifiStatus"] == "CONNECTED") {
				stopWowDeviceFileDownload()
			}
		}
		download(1, "A.opus", useWifi = true)
		await { statuses().contains("STOPPED") && !fileTransferActive }
		idle(1000)
		assertEquals(listOf("OPENING", "OPENED", "CONNECTING", "CONNECTED", "STOPPING", "STOPPED"), statuses().distinct())
		assertTrue(device.received.containsAll(listOf("*APP#filect#0#1#1#0#0#", "*APP#filecmd#0#", "*APP#wifi#0#")))
		assertEquals(listOf("wifiStatus"), types().distinct())
	}

	@Test
	fun aFileIsDeletedOrItsDeleteTimesOut() {
		listed()
		settle(deleteWowDeviceFile(AikeWowDeviceDeleteFileOptions(sn = 2, fileName = "B.opus")), 500)
		assertEquals(listOf<Any?>(true, 2, "B.opus", true), data("fileDelete")[0].let { listOf(it["status"], it["sn"], it["fileName"], it["matchesPending"]) })
		assertEquals(1, device.recordings.size)
		assertFalse(fileDeleteInFlight)
		// During a download the SDK sends no delete, so the device never answers.
		download(1, "A.opus")
		settle(deleteWowDeviceFile(AikeWowDeviceDeleteFileOptions(sn = 1, fileName = "A.opus")), FILE_DELETE_TIMEOUT_MS.toLong())
		val timedOut = events.last { it.type == "fileDelete" }
		assertEquals(listOf<Any?>("FILE_DELETE_TIMEOUT", false, 1), listOf(timedOut.errorCode, timedOut.data["status"], timedOut.data["sn"]))
		assertEquals(1, device.recordings.size)
	}

	@Test
	fun theDevicesWifiIsSwitchedOnAndOff() {
		preparedSession()
		settle(switchWowDeviceWifi(AikeWowDeviceWifiOptions(enabled = true, autoConnect = true)))
		await { statuses().contains("CONNECTED") }
		settle(switchWowDeviceWifi(AikeWowDeviceWifiOptions(enabled = false, autoConnect = true)))
		await { statuses().contains("STOPPED") }
		assertEquals(listOf("OPENING", "OPENED", "CONNECTING", "CONNECTED", "STOPPING", "STOPPED"), statuses())
		assertEquals(listOf("*APP#wifi#1#", "*APP#wifi#0#"), device.received.filter { it.startsWith("*APP#wifi#") })
	}
}
