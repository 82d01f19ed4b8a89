package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.callback.PelbeDexBleFilesCallback
import com.pelbedex.ble.data.PelbeDexBleDevice
import com.pelbedex.ble.data.PelbeDexFile
import com.pelbedex.ble.exception.FilesReceiverException

import io.dcloud.uts.Date
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.toString

/**
 * Turns the BLE SDK's file-list, file-stream, Wi-Fi, delete and exception callbacks for one device
 * into emitted events. Along the way it reads and updates transfer state declared outside the
 * class: busy flags, the open download output, pending Wi-Fi download fields, the stopping flag
 * and the batch fields.
 */
open class WowFilesCallback : PelbeDexBleFilesCallback {
	/**
	 * Set once by the constructor; every payload and event in this class is built from this
	 * device.
	 */
	lateinit var device: PelbeDexBleDevice

	constructor(device: PelbeDexBleDevice) {
		this.device = device
	}

	/**
	 * Query state is cleared before the busy check, so a late list still ends the pending query
	 * even when it is ignored.
	 */
	override fun onFilesList(filesList: List<PelbeDexFile>?) {
		clearFilesListQueryState()
		// While recording, transferring or running OTA, the list is dropped without being cached,
		// so the cache keeps the last list taken while idle.
		if (recording || fileTransferActive || otaRunning) {
			emitStateEvent("filesListIgnoredBusy", this.device, "设备忙，已忽略迟到的文件列表回调")
			return
		}
		cacheFilesList(filesList)
		val payload = buildDeviceData(this.device)
		// A null list is still passed to cacheFilesList first and is reported as zero files, with
		// emptyReason nativeNull so listeners can tell it apart from an empty list.
		if (filesList == null) {
			payload["count"] = 0
			payload["items"] = ""
			payload["emptyReason"] = "nativeNull"
			emitEvent("filesList", this.device, "设备文件列表：0 个文件", "", "", payload)
			return
		}
		payload["count"] = filesList.size
		payload["items"] = buildFilesListItemsText(filesList)
		// Only the first entry gets detail fields; the others appear only in the items text.
		if (filesList.size > 0) {
			val first = filesList[0]
			payload["firstSn"] = first.sn
			payload["firstFileName"] = safeString(first.name, "")
			payload["firstFileSize"] = first.size
			payload["firstScene"] = first.scene
			payload["firstFrameSize"] = first.frameSize
			payload["firstTransferStatus"] = first.transferStatus
			payload["firstCrc"] = first.crc
			appendOpusFormatData(payload, first.opusFormat)
			val recordMarks = first.recordMarks
			if (recordMarks != null) {
				payload["firstRecordMarksCount"] = recordMarks.size
			}
		}
		emitEvent("filesList", this.device, "设备文件列表：" + filesList.size + " 个文件", "", "", payload)
	}

	/**
	 * bleOrWifi is true for BLE, so useWifi is its inverse. For example, bleOrWifi=false gives
	 * useWifi=true and phase FILE_TRANSFER_PHASE_WIFI_ACTIVE.
	 */
	override fun onFileStream(bleOrWifi: Boolean, sn: Int, totalPackets: Int, currentPacket: Int, packetData: ByteArray) {
		val useWifi = !bleOrWifi
		// Packets whose sn and channel do not match the current transfer are dropped before any
		// state changes.
		if (!isCurrentFileStreamCallback(sn, useWifi)) {
			return
		}
		fileTransferPhase = if (bleOrWifi) {
			FILE_TRANSFER_PHASE_BLE_ACTIVE
		} else {
			FILE_TRANSFER_PHASE_WIFI_ACTIVE
		}
		// A batch index is looked up only for Wi-Fi packets while a batch is active; BLE and
		// single-file packets get -1.
		val batchIndex: Number = if (fileDownloadBatchActive && !bleOrWifi) {
			findFileDownloadBatchIndex(sn)
		} else {
			-1
		}
		// For a batch file, the prepared output is opened when none is open or the open one
		// belongs to another sn, so the first packet of each new batch file switches outputs.
		if (batchIndex >= 0 && (fileDownloadOutput == null || fileDownloadSn != sn)) {
			try {
				openPreparedBatchFileOutput(batchIndex)
			} catch (err: Throwable) {
				// Open failures only emit an event here; the null output then fails the packet
				// check below and stops the transfer.
				emitFailedEvent("fileStreamFailed", this.device, "创建 Android 批量快传本地文件失败", "FILE_STREAM_OPEN_FAILED", "" + err)
			}
		} else if (fileDownloadOutput == null) {
			try {
				openFileDownloadOutput(sn, readCachedFileName(sn, ""), useWifi, fileDownloadResumeOffset)
			} catch (err: Throwable) {
				emitFailedEvent("fileStreamFailed", this.device, "创建本地 OPUS 文件失败", "FILE_STREAM_OPEN_FAILED", "" + err)
			}
		}
		val output = fileDownloadOutput
		// A packet that cannot be saved, its file not opened or not written, stops the transfer,
		// so no later packet goes on and no fileSaved follows for a file that misses it.
		var packetSaved = false
		if (output != null) {
			try {
				output.write(packetData, 0, packetData.size)
				// fileDownloadBytes grows by each written packet and feeds both the progress and
				// fileSaved payloads.
				fileDownloadBytes += packetData.size
				packetSaved = true
			} catch (err: Throwable) {
				closeFileDownloadOutput()
				emitFailedEvent("fileStreamFailed", this.device, "写入本地 OPUS 文件失败", "FILE_STREAM_WRITE_FAILED", "" + err)
			}
		}
		if (!packetSaved) {
			stopFileTransfer(this.device, "file-stream-failed")
			return
		}
		val now = Date.now()
		// Packets are treated as numbered 1..totalPackets, so the last one has currentPacket equal
		// to totalPackets.
		val isLastPacket = totalPackets == currentPacket
		// Progress events are throttled. They fire on the first packet, the last packet, when no
		// event has been sent yet (timestamp <= 0), or once the interval has passed since the last
		// one. Packets in between still get written.
		if (currentPacket == 1 || isLastPacket || fileDownloadProgressEmitAt <= 0 || now - fileDownloadProgressEmitAt >= FILE_DOWNLOAD_PROGRESS_EMIT_INTERVAL_MS) {
			fileDownloadProgressEmitAt = now
			val payload = buildDeviceData(this.device)
			payload["bleOrWifi"] = bleOrWifi
			payload["useWifi"] = useWifi
			payload["fileIndex"] = sn
			payload["sn"] = sn
			payload["fileName"] = fileDownloadName
			payload["totalPackets"] = totalPackets
			payload["currentPacket"] = currentPacket
			payload["byteLength"] = packetData.size
			payload["localPath"] = fileDownloadPath
			payload["downloadedBytes"] = fileDownloadBytes
			payload["batchTransfer"] = fileDownloadBatchActive
			payload["batchIndex"] = batchIndex
			payload["batchTotal"] = fileDownloadBatchTotal
			emitEvent("fileStream", this.device, "文件流：file=" + sn + ", packet=" + currentPacket + "/" + totalPackets + ", bytes=" + packetData.size, "", "", payload)
		}
		// The output is closed before fileSaved is emitted. With totalPackets=3, packet 1 emits
		// progress, packet 2 may be throttled, and packet 3 emits progress and then fileSaved.
		if (totalPackets == currentPacket) {
			closeFileDownloadOutput()
			val payload = buildDeviceData(this.device)
			payload["sn"] = sn
			payload["fileName"] = fileDownloadName
			payload["useWifi"] = useWifi
			payload["localPath"] = fileDownloadPath
			payload["downloadedBytes"] = fileDownloadBytes
			payload["batchTransfer"] = fileDownloadBatchActive
			payload["batchIndex"] = batchIndex
			payload["batchTotal"] = fileDownloadBatchTotal
			emitEvent("fileSaved", this.device, "文件已保存：" + fileDownloadPath, "", "", payload)
		}
	}

	override fun onWifiStatus(wifiStatus: PelbeDexBleFilesCallback.WifiStatus) {
		// The status enum is matched by its string name; names other than the three handled below
		// change no state but are still emitted.
		val status = wifiStatus.toString()
		console.log("[aike-wow-device-android] wifi status transition status=" + status + " timestamp=" + Date.now().toString(10) + " phase=" + fileTransferPhase + " transferActive=" + fileTransferActive + " sessionActive=" + wifiDownloadSessionActive + " pendingUseWifi=" + pendingDownloadUseWifi + " fileUseWifi=" + fileDownloadUseWifi + " sn=" + fileDownloadSn + " file=" + fileDownloadName + " downloadedBytes=" + fileDownloadBytes.toString(10) + " generation=" + fileTransferGeneration.toString(10))
		console.log("[wow-device] wifi status=" + status + " pendingUseWifi=" + pendingDownloadUseWifi + " fileUseWifi=" + fileDownloadUseWifi + " downloadedBytes=" + fileDownloadBytes.toString(10))
		console.log("[wow-device] wifi status detail status=" + status + " wifiSessionActive=" + wifiDownloadSessionActive + " fileTransferActive=" + fileTransferActive + " fileTransferPhase=" + fileTransferPhase + " fileTransferGeneration=" + fileTransferGeneration.toString(10) + " pendingSn=" + pendingDownloadSn + " pendingFile=" + pendingDownloadName + " fileSn=" + fileDownloadSn + " fileName=" + fileDownloadName + " filePath=" + fileDownloadPath)
		// Stopping is captured before the first switch, so a stop marked by this same callback
		// does not send STOPPED or CANCELLED down the already-stopping branch.
		val fileStopping = isFileTransferStopping()
		var sessionFinishedByWifi = false
		when (status) {
			"CONNECTED" -> {
				wifiDownloadSessionActive = true
				if (!fileStopping) {
					fileTransferPhase = FILE_TRANSFER_PHASE_WIFI_ACTIVE
				}
			}
			"STOPPED" -> {
				wifiDownloadSessionActive = false
				// STOPPED ends the session only if a Wi-Fi download was pending, or a Wi-Fi file
				// had received no bytes. With 0 bytes it fails the transfer; with 4096 bytes and
				// no stop under way, nothing further happens.
				sessionFinishedByWifi = pendingDownloadUseWifi || (fileDownloadUseWifi && fileDownloadBytes <= 0)
				if (sessionFinishedByWifi) {
					markFileTransferStopping(true)
				}
			}
			"CANCELLED" -> {
				wifiDownloadSessionActive = false
				if (pendingDownloadUseWifi || fileDownloadUseWifi) {
					markFileTransferStopping(true)
				}
			}
		}
		// The wifiStatus event goes out after the flags are updated but before any stop or failure
		// event from the second switch.
		val data = buildDeviceData(this.device)
		data["wifiStatus"] = status
		emitEvent("wifiStatus", this.device, "设备 Wi-Fi 状态：" + status, "", "", data)
		when (status) {
			"CONNECTED" -> {
				// CONNECTED re-checks stopping live, unlike the other branches, so a stop marked
				// between the two switches also blocks the pending download.
				if (isFileTransferStopping()) {
					console.log("[aike-wow-device-android] ignore wifi CONNECTED while channel stopping generation=" + fileTransferGeneration.toString(10))
				} else {
					startPendingWifiDownloadIfNeeded(this.device)
				}
			}
			"STOPPED" -> {
				if (fileStopping) {
					finishFileTransferStop(this.device, "sdk-wifi-stopped")
				} else if (sessionFinishedByWifi) {
					emitFailedEvent("fileWifiFailed", this.device, "设备热点已关闭，请重试快传", "WIFI_CONNECT_STOPPED", "设备热点已关闭，请重试快传")
					finishFileTransferStop(this.device, "sdk-wifi-stopped-before-ready")
				}
			}
			"CANCELLED" -> {
				if (fileStopping) {
					finishFileTransferStop(this.device, "sdk-wifi-cancelled")
				} else {
					// A CANCELLED that arrives outside a stop fails the pending Wi-Fi transfer,
					// even when this callback has just marked it stopping.
					failPendingWifiTransfer(this.device, "WIFI_CONNECT_CANCELLED", "设备热点连接已取消，请重试快传")
				}
			}
		}
	}

	/**
	 * Only logs and emits the hotspot details. The password parameter is not logged or put in the
	 * payload.
	 */
	override fun onWifiOpened(
		wifiServerIp: String,
		wifiServerPort: Int,
		wifiClientIp: String,
		wifiClientPort: Int,
		wifiSsid: String,
		_wifiSsidPassword: String
	) {
		console.log("[wow-device] wifi opened ssid=" + wifiSsid + " server=" + wifiServerIp + ":" + wifiServerPort + " pendingUseWifi=" + pendingDownloadUseWifi)
		console.log("[wow-device] wifi opened detail ssid=" + wifiSsid + " serverIp=" + wifiServerIp + " serverPort=" + wifiServerPort + " clientIp=" + wifiClientIp + " clientPort=" + wifiClientPort + " pendingUseWifi=" + pendingDownloadUseWifi + " pendingSn=" + pendingDownloadSn + " pendingFile=" + pendingDownloadName + " fileTransferPhase=" + fileTransferPhase + " fileTransferGeneration=" + fileTransferGeneration.toString(10))
		val data = buildDeviceData(this.device)
		data["wifiServerIp"] = wifiServerIp
		data["wifiServerPort"] = wifiServerPort
		data["wifiClientIp"] = wifiClientIp
		data["wifiClientPort"] = wifiClientPort
		data["wifiSsid"] = wifiSsid
		emitEvent("wifiOpened", this.device, "设备热点已打开：" + wifiSsid + "，server=" + wifiServerIp + ":" + wifiServerPort, "", "", data)
	}

	override fun onFinished(filesList: List<PelbeDexFile>) {
		// Once set, this flag makes later calls return at once, so only one filesFinished is sent
		// until the flag is cleared.
		if (fileDownloadFinishedEventEmitted) {
			return
		}
		// A finish with no active transfer and no positive file sn is ignored.
		if (!fileTransferActive && fileDownloadSn <= 0) {
			return
		}
		fileDownloadFinishedEventEmitted = true
		// The transfer counts as Wi-Fi if either the current or the pending download used Wi-Fi;
		// keepWifiOpen is honoured only in that case.
		val finishedUseWifi = fileDownloadUseWifi || pendingDownloadUseWifi
		val finishedKeepWifiOpen = if (finishedUseWifi) {
			fileDownloadKeepWifiOpen
		} else {
			false
		}
		closeFileDownloadOutput()
		// The payload is built before any state is cleared, so it reports the values at finish
		// time.
		val payload = buildDeviceData(this.device)
		payload["count"] = filesList.size
		payload["localPath"] = fileDownloadPath
		payload["downloadedBytes"] = fileDownloadBytes
		payload["useWifi"] = fileDownloadUseWifi
		payload["keepWifiOpen"] = finishedKeepWifiOpen
		payload["batchTransfer"] = fileDownloadBatchActive
		payload["batchTotal"] = fileDownloadBatchTotal
		// A Wi-Fi transfer that should not stay open is marked stopping before the event and the
		// native stop is requested after it. Otherwise state is cleared first and then the event
		// is emitted.
		if (finishedUseWifi && !finishedKeepWifiOpen) {
			markFileTransferStopping(true)
			emitEvent("filesFinished", this.device, "文件下载完成：" + filesList.size + " 个文件", "", "", payload)
			requestNativeFileTransferStop(this.device, "finished")
		} else {
			clearFileTransferState(null, "finished")
			emitEvent("filesFinished", this.device, "文件下载完成：" + filesList.size + " 个文件", "", "", payload)
		}
	}

	override fun onDeleteFile(status: Boolean, sn: Int, fileName: String) {
		// A callback matches the pending delete when one is in flight and the sn is equal. The
		// names must also be equal, unless either name is empty. For example, pending "a.opus" and
		// a callback name of "" with the same sn do match.
		val matchesPending = fileDeleteInFlight &&
			pendingDeleteSn == sn &&
			(pendingDeleteName.length === 0 ||
				fileName.length === 0 ||
				pendingDeleteName == fileName)
		if (matchesPending) {
			clearFileDeleteState()
		}
		// The event is emitted whether or not it matched and whatever the status, and
		// matchesPending tells listeners which case it was.
		val payload = buildDeviceData(this.device)
		payload["status"] = status
		payload["sn"] = sn
		payload["fileName"] = fileName
		payload["matchesPending"] = matchesPending
		emitEvent("fileDelete", this.device, "删除文件：status=" + status + ", sn=" + sn + ", file=" + fileName, "", "", payload)
	}

	override fun onException(exception: FilesReceiverException) {
		// While a stop is in progress, exceptions are ignored entirely, with no event and no state
		// change.
		if (isFileTransferStopping()) {
			// 文件传输正在停止时忽略异常回调
			return
		}
		// These values are snapshotted before the output is closed and state is cleared, so the
		// payload describes the transfer as it was when it failed.
		val wasWifiTransfer = fileDownloadUseWifi || pendingDownloadUseWifi
		val exceptionSn = fileDownloadSn
		val exceptionName = fileDownloadName
		val exceptionPath = fileDownloadPath
		val downloadedBytes = fileDownloadBytes
		val resumeOffset = fileDownloadResumeOffset
		val exceptionUseWifi = fileDownloadUseWifi || pendingDownloadUseWifi
		val exceptionKeepWifiOpen = fileDownloadKeepWifiOpen || pendingDownloadKeepWifiOpen
		val exceptionTransferActive = fileTransferActive
		val exceptionBatchActive = fileDownloadBatchActive
		val exceptionBatchIndex = findFileDownloadBatchIndex(exceptionSn)
		val exceptionBatchTotal = fileDownloadBatchTotal
		clearFilesListQueryState()
		closeFileDownloadOutput()
		val exceptionTypeUnknown = "FILES_EXCEPTION"
		// Reading the type or description is guarded, so an accessor that throws falls back to an
		// empty string.
		val exceptionTypeRaw = try {
			exception.type.toString()
		} catch (err: Throwable) {
			""
		}
		val exceptionDescriptionRaw = try {
			safeString(exception.description, "")
		} catch (err: Throwable) {
			""
		}
		// An empty type becomes FILES_EXCEPTION, and an empty description becomes the exception's
		// own string form.
		val errorCode = if (exceptionTypeRaw.length > 0) exceptionTypeRaw else exceptionTypeUnknown
		val errorMessage = if (exceptionDescriptionRaw.length > 0) exceptionDescriptionRaw else "" + exception
		console.error("[aike-wow-device-android] wifi/file transfer exception timestamp=" + Date.now().toString(10) + " errorCode=" + errorCode + " errorMessage=" + errorMessage + " phase=" + fileTransferPhase + " downloadedBytes=" + fileDownloadBytes.toString(10) + " sn=" + fileDownloadSn + " file=" + fileDownloadName + " wifiSessionActive=" + wifiDownloadSessionActive + " generation=" + fileTransferGeneration.toString(10))
		console.error("[wow-device] files exception detail errorCode=" + errorCode + " errorMessage=" + errorMessage + " pendingUseWifi=" + pendingDownloadUseWifi + " fileUseWifi=" + fileDownloadUseWifi + " wifiSessionActive=" + wifiDownloadSessionActive + " fileTransferActive=" + fileTransferActive + " fileTransferPhase=" + fileTransferPhase + " fileTransferGeneration=" + fileTransferGeneration.toString(10) + " pendingSn=" + pendingDownloadSn + " pendingFile=" + pendingDownloadName + " fileSn=" + fileDownloadSn + " fileName=" + fileDownloadName + " filePath=" + fileDownloadPath + " downloadedBytes=" + fileDownloadBytes.toString(10) + " resumeOffset=" + fileDownloadResumeOffset.toString(10))
		// Any pending delete is failed with the same code and message, and these are also kept as
		// the last error.
		failFileDeleteIfPending(this.device, errorCode, errorMessage)
		lastErrorCode = errorCode
		lastErrorMessage = errorMessage
		val payload = buildDeviceData(this.device)
		payload["exceptionType"] = exceptionTypeRaw
		payload["description"] = exceptionDescriptionRaw
		payload["sn"] = exceptionSn
		payload["fileName"] = exceptionName
		payload["localPath"] = exceptionPath
		payload["downloadedBytes"] = downloadedBytes
		payload["resumeOffset"] = resumeOffset
		payload["useWifi"] = exceptionUseWifi
		payload["fileTransferActive"] = exceptionTransferActive
		payload["batchTransfer"] = exceptionBatchActive
		payload["batchIndex"] = exceptionBatchIndex
		payload["batchTotal"] = exceptionBatchTotal
		payload["keepWifiOpen"] = exceptionKeepWifiOpen
		payload["wifiSessionPreserved"] = false
		// A Wi-Fi transfer is marked stopping and needs a native stop command after the event. A
		// BLE transfer has its state cleared at once and is reported as already terminated.
		if (wasWifiTransfer) {
			payload["nativeRequestTerminated"] = false
			payload["stopCommandRequired"] = true
			markFileTransferStopping(true)
			emitEvent("filesException", this.device, "文件回调异常", errorCode, errorMessage, payload)
			requestNativeFileTransferStop(this.device, "sdk-exception-" + errorCode)
		} else {
			payload["nativeRequestTerminated"] = true
			payload["stopCommandRequired"] = false
			clearFileTransferState(null, "ble-exception-" + errorCode)
			emitEvent("filesException", this.device, "文件回调异常", errorCode, errorMessage, payload)
		}
	}
}
