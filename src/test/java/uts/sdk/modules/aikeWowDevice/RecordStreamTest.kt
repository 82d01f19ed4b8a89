package uts.sdk.modules.aikeWowDevice

import android.util.Base64
import com.pelbedex.device.RecorderDevice
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class RecordStreamTest : WowDeviceHost() {
	@Before
	fun setUp() = setUpHost()

	private fun data(type: String) = events.filter { it.type == type }.map { it.data }

	private fun chunk(limit: Number?) = settle(takeWowDeviceStreamChunk(limit)).value as AikeWowDeviceStreamChunk

	@Test
	fun queriesAreAnsweredByTheirEvents() {
		assertEquals("DEVICE_NOT_CONNECTED", settle(queryWowDeviceBattery()).errorCode)
		session()
		val queries = listOf(queryWowDeviceBasicInfo(), readWowDeviceInfo(), queryWowDeviceCallAndEdr(), queryWowDeviceSwitch(), queryWowDeviceBattery(), queryWowDeviceVersion(), queryWowDeviceChargeStatus(), queryWowDeviceEarPhoneBleStatus())
		assertTrue(queries.all { settle(it).kind == "resolve" })
		idle(3000)
		assertEquals(listOf("battery", "version", "deviceInfo", "callState", "edrState", "switchState", "battery", "version", "chargeStatus", "earPhoneBleStatus"), types())
		assertEquals(listOf(80, 75, 60), data("battery")[0].let { listOf(it["left"], it["right"], it["batteryHouse"]) })
		assertEquals("2.3.1", data("version")[0]["hardwareVersion"])
		assertEquals("AUTHSN000000000000000001", data("deviceInfo")[0]["authSN"])
		assertEquals("A0B1C2D3E4F5", data("edrState")[0]["btMac"])
		assertEquals(1, data("switchState")[0]["mode"])
		assertEquals(listOf(0, 1, 0, 1), data("chargeStatus")[0].let { listOf(it["status"], it["left"], it["right"], it["batteryHouse"]) })
		assertEquals(true, data("earPhoneBleStatus")[0]["rightEPStatus"])
	}

	@Test
	fun aMeetingRecordingStreamsTheDevicesAudioUntilItStops() {
		session()
		fileTransferActive = true
		settle(startWowMeetingRecord(), 100)
		assertTrue(recording)
		assertFalse(fileTransferActive)
		assertEquals(listOf("*APP#filecmd#0#", "*APP#record#1#0#0#"), device.received.takeLast(2))
		idle(1000)
		settle(pauseWowRecord(), 500)
		val paused = events.count { it.type == "audio" }
		idle(1000)
		assertEquals(paused, events.count { it.type == "audio" })
		assertTrue(recording)
		settle(resumeWowRecord(), 500)
		settle(markWowRecord(), 100)
		settle(stopWowMeetingRecord(), 500)
		assertFalse(recording)
		assertEquals(listOf(1, 1, 1, 0), data("recordStateExtended").map { it["status"] })
		assertEquals(listOf(0, 1, 2, 0), data("recordStateExtended").map { it["recordMode"] })
		assertEquals(listOf(16000, 1, 320, 80), data("recordStateExtended")[0].let { listOf(it["sampleRate"], it["channels"], it["frameSize"], it["packetSize"]) })
		assertEquals("REC1.opus", data("recordMark")[0]["fileName"])
		val audio = events.filter { it.type == "audio" }
		assertEquals((0 until audio.size).toList(), audio.map { it.data["seq"] })
		val streamed = ByteArrayOutputStream()
		audio.forEach { streamed.write(Base64.decode(it.data["base64"] as String, Base64.DEFAULT)) }
		assertArrayEquals(device.recordings.last().data, streamed.toByteArray())
		assertEquals(audio[0].data["base64"], (audio[0].data["artifact"] as UTSJSONObject)["base64"])
		assertEquals(audio[0].opusData!!.length, audio[0].data["byteLength"])
		val taken = ByteArrayOutputStream()
		var next = chunk(null)
		assertEquals(0, next.seq)
		while (next.byteLength.toInt() > 0) {
			next.opusBytes.forEach { taken.write(it.toInt()) }
			next = chunk(null)
		}
		assertEquals(audio.size, next.seq)
		assertArrayEquals(streamed.toByteArray(), taken.toByteArray())
		assertEquals(AIKE_WOW_DEFAULT_OPUS_SAMPLE_RATE, recordOpusSampleRate)
	}

	@Test
	fun aCallRecordingStartsAndStops() {
		session()
		settle(startWowCallRecord(), 300)
		assertTrue(recording)
		settle(stopWowCallRecord(), 300)
		assertFalse(recording)
		assertEquals(listOf(3, 0), data("recordStateExtended").map { it["status"] })
		assertEquals(listOf("*APP#record#3#0#0#", "*APP#record#2#0#0#"), device.received.filter { it.startsWith("*APP#record#") })
	}

	@Test
	fun aFlashNoteStartsAndStops() {
		session()
		settle(startWowFlashNote(), 300)
		assertTrue(recording)
		settle(stopWowFlashNote(), 300)
		assertFalse(recording)
		assertEquals(listOf(1, 0), data("flashNote").map { it["status"] })
		assertEquals("NOTE1.opus", data("flashNote")[0]["fileName"])
		assertEquals(listOf<String>(), types().filter { it == "commandFailed" })
	}

	@Test
	fun confirmingTheStopClosesTheStream() {
		session()
		recording = true
		recordOpusSampleRate = 8000
		writeRecordStream(selectedDevice, ByteArray(10), 1, 10)
		val state = settle(confirmWowDeviceRecordingStopped()).value as AikeWowDeviceState
		assertFalse(state.recording)
		assertEquals(listOf(8000), data("audio").map { it["sampleRate"] })
		assertEquals(AIKE_WOW_DEFAULT_OPUS_SAMPLE_RATE, recordOpusSampleRate)
	}

	@Test
	fun framesGoOutByCountBytesOrWaitAndChunksKeepTheirSequence() {
		val frame = ByteArray(100) { 1 }
		repeat(REALTIME_STREAM_DISPATCH_FRAME_COUNT.toInt() - 1) { writeRecordStream(null, frame, it, 100) }
		idle(0)
		assertEquals(0, events.size)
		writeRecordStream(null, frame, 7, 100)
		writeRecordStream(null, ByteArray(REALTIME_STREAM_DISPATCH_MAX_BYTES.toInt()), 8, 4096)
		writeRecordStream(null, frame, 9, 100)
		idle(REALTIME_STREAM_DISPATCH_MAX_WAIT_MS.toLong() - 1)
		assertEquals(listOf(8, 1), data("audio").map { it["frames"] })
		idle(1)
		assertEquals(listOf(800, 4096, 100), data("audio").map { it["byteLength"] })
		assertEquals(listOf(0, 800), chunk(900).let { listOf(it.seq, it.byteLength) })
		assertEquals(listOf(1, 4196), chunk(5000).let { listOf(it.seq, it.byteLength) })
		assertEquals(listOf(3, 0), chunk(null).let { listOf(it.seq, it.byteLength) })
	}
}
