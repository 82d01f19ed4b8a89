/*
 * Adapts the PelbeDex BLE SDK callback to module events: each override builds a device-data map
 * with buildDeviceData(selectedDevice), adds the callback's arguments, and passes it to emitEvent,
 * emitStateEvent or emitFailedEvent. The three connection callbacks first compare this instance's
 * attemptId and targetId against the current connection owner or attempt, so callbacks from a
 * superseded connection are logged and dropped. These callbacks and the record callbacks also
 * change state shared with the rest of the module, such as blePrepared, connected, recording, the
 * record stream and the Opus format. Record status can arrive through legacy and extended
 * callbacks, and isExtendedRecordPreferred() decides which ones count.
 */
package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.callback.PelbeDexBleCallback
import com.pelbedex.ble.data.ErrorType
import com.pelbedex.ble.data.PelbeDexOpusFormat

import io.dcloud.uts.console
import io.dcloud.uts.toString

/**
 * One instance is tied to one connection attempt through these fields, which every connection
 * callback reads, so they need to hold the attempt's values before the SDK delivers its first
 * callback.
 */
open class WowBleCallback : PelbeDexBleCallback() {
  /**
   * Identifies the attempt this callback belongs to; it is passed to the ownership and
   * current-attempt checks and rendered in base 10 in the stale-callback logs.
   */
  var attemptId: Number = 0
  var targetId: String = ""
  /**
   * Used only in log lines, so that a dropped callback can be traced to the place that started the
   * attempt.
   */
  var source: String = ""

  /**
   * Marks the connection usable, but only for the instance that owns the connection; a prepared
   * callback from an older attempt must not flip the shared flags of a newer one.
   */
  override fun onBlePrepared() {
    if (!isConnectedConnectionOwner(attemptId, targetId)) {
      console.log("[aike-wow-device-android] ignore stale ble prepared attemptId=" + attemptId.toString(10) + " source=" + source + " target=" + targetId)
      return
    }
    // Copied to a local so the null check and the call below use the same device.
    val prepared = selectedDevice
    if (prepared != null) {
      prepareConnectedDeviceForUse(prepared)
      // Sets the flags before flushing, so a files-list query queued while connecting can go out
      // now that the device is prepared.
      blePrepared = true
      connecting = false
      connected = true
      flushPendingFilesListQueryIfPrepared()
    }
    // Emitted even when no device is selected; in that case the event carries a null device and
    // the connection flags stay as they were.
    emitStateEvent("blePrepared", prepared, "设备准备就绪")
  }

  /**
   * Failure is accepted from either the connection owner or the attempt still in progress, because
   * a failure can arrive before ownership is granted; onBlePrepared, by contrast, accepts only the
   * owner.
   */
  override fun onBleFailed(errorType: ErrorType) {
    if (!isConnectedConnectionOwner(attemptId, targetId) && !isConnectionAttemptCurrent(attemptId, targetId)) {
      console.log("[aike-wow-device-android] ignore stale ble failure attemptId=" + attemptId.toString(10) + " source=" + source + " target=" + targetId + " error=" + errorType)
      return
    }
    // Both the attempt record and the owner record are cleared, so any later callback from this
    // instance counts as stale, whichever stage had been reached.
    clearActiveConnectionAttempt(attemptId, targetId, "ble-failed")
    clearConnectedConnectionOwner(attemptId, targetId)
    clearPreparedCallbacks()
    // selectedDevice is not cleared here, so the failure event below still reports the device that
    // failed.
    clearFileTransferState(selectedDevice, "ble-failed")
    blePrepared = false
    pendingFilesListQuery = false
    // The SDK error type is matched by its string name; an unlisted name such as a new SDK value
    // falls through to the generic BLE error text. The same text is passed as the message and as
    // the detail.
    val message: String = when (errorType.toString()) {
      "SDK" -> "SDK 激活失败"
      "NOTIFY" -> "notify service 出错"
      "MTU" -> "MTU 设置出错，可能设备蓝牙版本过低"
      "APP_KEY" -> "AppKey 验证失败"
      else -> "BLE 出错"
    }
    emitFailedEvent("bleFailed", selectedDevice, message, errorType.toString(), message)
  }

  /**
   * Only the owner's command failures are reported; the error code is fixed and the raw command
   * string becomes the detail.
   */
  override fun onCommandFailed(command: String) {
    if (!isConnectedConnectionOwner(attemptId, targetId)) {
      console.log("[aike-wow-device-android] ignore stale command failure attemptId=" + attemptId.toString(10) + " source=" + source + " target=" + targetId + " command=" + command)
      return
    }
    emitFailedEvent("commandFailed", selectedDevice, "命令执行失败：" + command, "COMMAND_FAILED", command)
  }

  /**
   * This and the reporting callbacks below run no ownership check; each one always builds a map
   * from selectedDevice, sets its arguments under their own names and emits one event with empty
   * code and detail.
   */
  override fun onUpdateBattery(left: Int, right: Int, batteryHouse: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("left", left)
    deviceData.set("right", right)
    deviceData.set("batteryHouse", batteryHouse)
    emitEvent("battery", selectedDevice, "电量：" + left.toString() + "% / " + right.toString() + "% / " + batteryHouse.toString() + "%", "", "", deviceData)
  }

  override fun onQueryVersion(softwareVersion: String, hardwareVersion: String) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("softwareVersion", softwareVersion)
    deviceData.set("hardwareVersion", hardwareVersion)
    emitEvent("version", selectedDevice, "版本：SW " + softwareVersion + "，HW " + hardwareVersion, "", "", deviceData)
  }

  override fun onSetVolume(volume: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("volume", volume)
    emitEvent("volume", selectedDevice, "音量：" + volume.toString(), "", "", deviceData)
  }

  override fun onPlay(status: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    // The status is reported as the raw integer; no meaning is given to its values here.
    emitEvent("playState", selectedDevice, "播放状态：status=" + status.toString(), "", "", deviceData)
  }

  override fun onANC(mode: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("mode", mode)
    emitEvent("ancState", selectedDevice, "ANC 状态：mode=" + mode.toString(), "", "", deviceData)
  }

  override fun onEQ(eqMode: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("eqMode", eqMode)
    emitEvent("eqState", selectedDevice, "EQ 状态：mode=" + eqMode.toString(), "", "", deviceData)
  }

  override fun onButton(leftBtnFun: Int, rightBtnFun: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("leftBtnFun", leftBtnFun)
    deviceData.set("rightBtnFun", rightBtnFun)
    emitEvent("buttonState", selectedDevice, "按键配置：left=" + leftBtnFun.toString() + ", right=" + rightBtnFun.toString(), "", "", deviceData)
  }

  override fun onFactory(status: Boolean) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    emitEvent("factoryState", selectedDevice, "恢复出厂状态：status=" + status.toString(), "", "", deviceData)
  }

  /**
   * The SN and Wi-Fi MAC are the only values in the message, but all seven arguments go into the
   * event data.
   */
  override fun onReadDeviceInfo(role: String, leftEPMac: String, rightEPMac: String, caseMac: String, authSN: String, labelSN: String, wifiMac: String) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("role", role)
    deviceData.set("leftEPMac", leftEPMac)
    deviceData.set("rightEPMac", rightEPMac)
    deviceData.set("caseMac", caseMac)
    deviceData.set("authSN", authSN)
    deviceData.set("labelSN", labelSN)
    deviceData.set("wifiMac", wifiMac)
    emitEvent("deviceInfo", selectedDevice, "设备信息：SN " + authSN + "，Wi-Fi " + wifiMac, "", "", deviceData)
  }

  /**
   * The event is emitted before handleDeviceRecordTrigger runs, so listeners see the device-side
   * trigger before its handling changes any state.
   */
  override fun onDeviceRecord(status: Int, mode: Int, aiMode: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("mode", mode)
    deviceData.set("aiMode", aiMode)
    emitEvent("deviceRecordTrigger", selectedDevice, "设备端录音触发：status=" + status.toString() + ", mode=" + mode.toString(), "", "", deviceData)
    handleDeviceRecordTrigger(selectedDevice, status, mode)
  }

  /**
   * When not preferring extended callbacks, every call passes. When preferring them, the guard
   * below lets a call through only if it is a stop while recording: status 1 is dropped, status 0
   * with recording true is logged and handled, and status 0 with recording false is dropped.
   */
  override fun onRecord(status: Int, mode: Int, sampleRate: Int, channel: Int, recordMode: Int, recordTime: Int) {
    // With extended record callbacks preferred, the legacy one is only taken as a stop signal while recording
    if (isExtendedRecordPreferred()) {
      if (status != 0 || !recording) {
        return
      }
      console.log("[aike-wow-device-android] accept legacy record stop callback=onRecord mode=" + mode.toString() + " recordTime=" + recordTime.toString())
    }
    // State is updated before the format, and the stream is closed only after the format update;
    // resetting the format follows the close, so the close still sees the format in use.
    updateRecordingState(status, mode)
    updateRecordOpusFormatFromRecord(selectedDevice, sampleRate, channel)
    if (status == 0) {
      closeRecordStreamOutput(selectedDevice, "record-stopped")
      resetRecordOpusFormat()
    }
    // Every accepted call emits, stops included; dropped calls emit nothing.
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("mode", mode)
    deviceData.set("sampleRate", sampleRate)
    deviceData.set("channel", channel)
    deviceData.set("recordMode", recordMode)
    deviceData.set("recordTime", recordTime)
    emitEvent("recordState", selectedDevice, "录音状态：status=" + status.toString() + ", mode=" + mode.toString() + ", time=" + recordTime.toString(), "", "", deviceData)
  }

  /**
   * Same gating and ordering as onRecord, plus the device's file serial number and name, which are
   * recorded before a stop closes the stream.
   */
  override fun onRecordWithSN(status: Int, mode: Int, sampleRate: Int, channel: Int, recordMode: Int, recordTime: Int, sn: Int, fileName: String) {
    // With extended record callbacks preferred, the legacy one is only taken as a stop signal while recording
    if (isExtendedRecordPreferred()) {
      if (status != 0 || !recording) {
        return
      }
      console.log("[aike-wow-device-android] accept legacy record stop callback=onRecordWithSN mode=" + mode.toString() + " recordTime=" + recordTime.toString() + " sn=" + sn.toString() + " file=" + fileName)
    }
    updateRecordingState(status, mode)
    updateRecordOpusFormatFromRecord(selectedDevice, sampleRate, channel)
    updateRecordFileIdentity(sn, fileName)
    if (status == 0) {
      closeRecordStreamOutput(selectedDevice, "record-stopped")
      resetRecordOpusFormat()
    }
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("mode", mode)
    deviceData.set("sampleRate", sampleRate)
    deviceData.set("channel", channel)
    deviceData.set("recordMode", recordMode)
    deviceData.set("recordTime", recordTime)
    deviceData.set("sn", sn)
    deviceData.set("fileName", fileName)
    emitEvent("recordStateWithSN", selectedDevice, "录音文件：sn=" + sn.toString() + ", file=" + fileName, "", "", deviceData)
  }

  /**
   * The extended callback is never gated and takes its Opus format directly from the SDK object
   * instead of deriving it from a sample rate and channel count.
   */
  override fun onRecordExtended(status: Int, mode: Int, opusFormat: PelbeDexOpusFormat, recordMode: Int, recordTime: Int, sn: Int, fileName: String?) {
    updateRecordingState(status, mode)
    updateRecordOpusFormat(opusFormat)
    updateRecordFileIdentity(sn, fileName)
    if (status == 0) {
      closeRecordStreamOutput(selectedDevice, "record-stopped")
      resetRecordOpusFormat()
    }
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("mode", mode)
    deviceData.set("recordMode", recordMode)
    deviceData.set("recordTime", recordTime)
    deviceData.set("sn", sn)
    // fileName may be null and is stored as given.
    deviceData.set("fileName", fileName)
    appendOpusFormatData(deviceData, opusFormat)
    emitEvent("recordStateExtended", selectedDevice, "录音状态：status=" + status.toString() + ", mode=" + mode.toString() + ", format=" + opusFormat.toSimpleString(), "", "", deviceData)
  }

  /**
   * No recording-state check is made here; whether a frame is kept is left to writeRecordStream.
   */
  override fun onStream(stream: ByteArray, frameIndex: Int, frameLength: Int) {
    // Raw frames go straight to the record stream and emit no event. frameIndex and frameLength
    // are passed through unchanged.
    writeRecordStream(selectedDevice, stream, frameIndex, frameLength)
  }

  override fun onCall(status: Int, callNumber: String) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("callNumber", callNumber)
    emitEvent("callState", selectedDevice, "通话状态：status=" + status.toString(), "", "", deviceData)
  }

  override fun onSwitch(mode: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("mode", mode)
    emitEvent("switchState", selectedDevice, "设备模式：mode=" + mode.toString(), "", "", deviceData)
  }

  override fun onEDR(status: Int, btMac: String, btName: String) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("btMac", btMac)
    deviceData.set("btName", btName)
    emitEvent("edrState", selectedDevice, "经典蓝牙：status=" + status.toString(), "", "", deviceData)
  }

  /**
   * Sizes are stored as the raw Long values; the KB unit appears only in the message text.
   */
  override fun onDeviceStorage(totalSpace: Long, freeSpace: Long) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("freeSpace", freeSpace)
    deviceData.set("totalSpace", totalSpace)
    emitEvent("deviceStorage", selectedDevice, "设备存储：free=" + freeSpace.toString() + "KB, total=" + totalSpace.toString() + "KB", "", "", deviceData)
  }

  /**
   * Left and right sizes go into separate keys under a distinct event name, so listeners can tell
   * this from the single-storage form.
   */
  override fun onDeviceStorage(leftTotalSpace: Long, leftFreeSpace: Long, rightTotalSpace: Long, rightFreeSpace: Long) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("leftFreeSpace", leftFreeSpace)
    deviceData.set("leftTotalSpace", leftTotalSpace)
    deviceData.set("rightFreeSpace", rightFreeSpace)
    deviceData.set("rightTotalSpace", rightTotalSpace)
    emitEvent("deviceStorageStereo", selectedDevice, "左右存储：L " + leftFreeSpace.toString() + "KB / " + leftTotalSpace.toString() + "KB，R " + rightFreeSpace.toString() + "KB / " + rightTotalSpace.toString() + "KB", "", "", deviceData)
  }

  override fun onFormatStorage(status: Boolean, totalSpace: Long, freeSpace: Long) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("freeSpace", freeSpace)
    deviceData.set("totalSpace", totalSpace)
    emitEvent("formatStorage", selectedDevice, "格式化存储：status=" + status.toString(), "", "", deviceData)
  }

  /**
   * The SDK orders this overload free before total, unlike onDeviceStorage; since each value is
   * stored under its own name, the map keys stay correct either way.
   */
  override fun onFormatStorage(leftStatus: Boolean, leftFreeSpace: Long, leftTotalSpace: Long, rightStatus: Boolean, rightFreeSpace: Long, rightTotalSpace: Long) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("leftStatus", leftStatus)
    deviceData.set("leftFreeSpace", leftFreeSpace)
    deviceData.set("leftTotalSpace", leftTotalSpace)
    deviceData.set("rightStatus", rightStatus)
    deviceData.set("rightFreeSpace", rightFreeSpace)
    deviceData.set("rightTotalSpace", rightTotalSpace)
    emitEvent("formatStorageStereo", selectedDevice, "左右格式化存储：left=" + leftStatus.toString() + ", right=" + rightStatus.toString(), "", "", deviceData)
  }

  override fun onBound(status: Boolean, isBound: Boolean) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("isBound", isBound)
    emitEvent("boundState", selectedDevice, "绑定状态：status=" + status.toString() + ", isBound=" + isBound.toString(), "", "", deviceData)
  }

  override fun onUnbound(status: Boolean) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    emitEvent("unboundState", selectedDevice, "解绑状态：status=" + status.toString(), "", "", deviceData)
  }

  /**
   * labelSN may be null and is stored as given.
   */
  override fun onAuthSN(authSN: String, bleMac: String, wifiMac: String, labelSN: String?) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("authSN", authSN)
    deviceData.set("bleMac", bleMac)
    deviceData.set("wifiMac", wifiMac)
    deviceData.set("labelSN", labelSN)
    emitEvent("authSN", selectedDevice, "认证 SN：" + authSN, "", "", deviceData)
  }

  override fun onBluetoothName(status: Boolean, bluetoothName: String) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("bluetoothName", bluetoothName)
    emitEvent("bluetoothName", selectedDevice, "经典蓝牙名称：" + bluetoothName, "", "", deviceData)
  }

  override fun onBleName(status: Boolean, bleName: String) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("bleName", bleName)
    emitEvent("bleName", selectedDevice, "BLE 名称：" + bleName, "", "", deviceData)
  }

  override fun onOffTime(status: Boolean, offTime: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("offTime", offTime)
    emitEvent("offTime", selectedDevice, "自动关机时间：" + offTime.toString(), "", "", deviceData)
  }

  override fun onMicGain(status: Boolean, mode: Int, mic1Gain: Int, mic2Gain: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("mode", mode)
    deviceData.set("mic1Gain", mic1Gain)
    deviceData.set("mic2Gain", mic2Gain)
    emitEvent("micGain", selectedDevice, "麦克风增益：mode=" + mode.toString(), "", "", deviceData)
  }

  override fun onPair(status: Boolean) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    emitEvent("pairState", selectedDevice, "配对状态：status=" + status.toString(), "", "", deviceData)
  }

  override fun onUnpair(status: Boolean) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    emitEvent("unpairState", selectedDevice, "取消配对状态：status=" + status.toString(), "", "", deviceData)
  }

  override fun onChargeStatus(status: Int, left: Int, right: Int, batteryHouse: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("left", left)
    deviceData.set("right", right)
    deviceData.set("batteryHouse", batteryHouse)
    emitEvent("chargeStatus", selectedDevice, "充电状态：status=" + status.toString(), "", "", deviceData)
  }

  override fun onEarPhoneBleStatus(leftEPMaster: Boolean, leftEPStatus: Boolean, rightEPStatus: Boolean) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("leftEPMaster", leftEPMaster)
    deviceData.set("leftEPStatus", leftEPStatus)
    deviceData.set("rightEPStatus", rightEPStatus)
    emitEvent("earPhoneBleStatus", selectedDevice, "耳机 BLE 状态", "", "", deviceData)
  }

  /**
   * Only status 1 counts as note recording; any other value sets recording to false.
   */
  override fun onFlashNote(status: Int, sn: Int, fileName: String?, opusFormat: PelbeDexOpusFormat?) {
    val noteRecording = status == 1
    val device = selectedDevice
    // File transfer is stopped only when recording starts and a device is selected; recording is
    // still updated below when no device is selected.
    if (noteRecording && device != null) {
      stopFileTransferForRecording(device)
    }
    // Writes the shared flag directly instead of going through updateRecordingState, so the record
    // mode is left as it was.
    recording = noteRecording
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("sn", sn)
    deviceData.set("fileName", fileName)
    appendOpusFormatData(deviceData, opusFormat)
    emitEvent("flashNote", selectedDevice, "闪记状态：status=" + status.toString() + ", sn=" + sn.toString(), "", "", deviceData)
  }

  /**
   * The source parameter shadows the field of the same name, so the source stored below is the
   * SDK's integer, not this instance's source string.
   */
  override fun onRecordMark(status: Int, sn: Int, fileName: String?, index: Int, offsetTime: Int, source: Int) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("status", status)
    deviceData.set("sn", sn)
    deviceData.set("fileName", fileName)
    deviceData.set("index", index)
    deviceData.set("offsetTime", offsetTime)
    deviceData.set("source", source)
    emitEvent("recordMark", selectedDevice, "录音标记：status=" + status.toString() + ", index=" + index.toString(), "", "", deviceData)
  }

  /**
   * value may be null and is stored as given; only the command name appears in the message.
   */
  override fun onCustom(command: String, value: String?) {
    val deviceData = buildDeviceData(selectedDevice)
    deviceData.set("command", command)
    deviceData.set("value", value)
    emitEvent("custom", selectedDevice, "自定义回调：" + command, "", "", deviceData)
  }
}
