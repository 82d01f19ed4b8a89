/*
 * Handles the connection lifecycle of one connect attempt, updating package-level connection state
 * and emitting a state event for each step. Each instance carries source, attemptId and targetId,
 * and every callback checks them against the current attempt; a stale callback only logs and
 * changes nothing. A failure or an unexpected disconnect schedules a reconnect, and a success
 * resets the reconnect counter and starts keep-alive.
 */
package uts.sdk.modules.aikeWowDevice

import android.bluetooth.BluetoothGatt

import com.pelbedex.ble.callback.PelbeDexBleConnectCallback
import com.pelbedex.ble.data.PelbeDexBleDevice
import com.pelbedex.ble.exception.BleException

import io.dcloud.uts.console
import io.dcloud.uts.toString

class WowConnectCallback : PelbeDexBleConnectCallback {
    /**
     * Appears only in log lines, to show where the attempt came from.
     */
    var source: String = "";
    var attemptId: Number = 0;
    var targetId: String = "";

    override fun onStartConnect(bleDevice: PelbeDexBleDevice) {
        if (!isConnectionAttemptCurrent(attemptId, targetId)) {
            console.log("[aike-wow-device-android] ignore stale connect start attemptId=" + attemptId.toString(10) + " source=" + source + " target=" + targetId);
            return;
        }
        // Resetting blePrepared and the file list/delete state here keeps anything prepared for an
        // earlier link from carrying over into this one.
        connecting = true;
        connected = false;
        blePrepared = false;
        pendingFilesListQuery = false;
        clearFilesListQueryState();
        clearFileDeleteState();
        selectedDevice = bleDevice;
        emitStateEvent("connectStart", bleDevice, "开始连接：" + readDeviceName(bleDevice));
    }

    override fun onConnectFail(bleDevice: PelbeDexBleDevice, exception: BleException) {
        if (!isConnectionAttemptCurrent(attemptId, targetId)) {
            console.log("[aike-wow-device-android] ignore stale connect failure attemptId=" + attemptId.toString(10) + " source=" + source + " target=" + targetId + " error=" + safeString(exception.description, exception.toString()));
            return;
        }
        // The attempt is cleared before the late-failure check, so even an ignored failure ends
        // the attempt.
        clearActiveConnectionAttempt(attemptId, targetId, "connect-failed");
        val selected = selectedDevice;
        val deviceId = readDeviceId(bleDevice);
        // A failure can arrive after a success on the same device; while still connected to it,
        // state is kept and no reconnect is scheduled.
        if (connected && selected != null && deviceMatchesId(selected, deviceId)) {
            val description = exception.description;
            console.log("[aike-wow-device-android] ignore late connect failure after connected target=" + deviceId + " error=" + safeString(description, exception.toString()));
            emitStateEvent("connectFailureIgnoredConnected", bleDevice, "设备已经连接，忽略迟到的连接失败回调");
            return;
        }
        clearPreparedCallbacks();
        clearKeepAliveTimer();
        connecting = false;
        connected = false;
        blePrepared = false;
        pendingFilesListQuery = false;
        clearFilesListQueryState();
        clearFileDeleteState();
        selectedDevice = bleDevice;
        val description = exception.description;
        val failure = safeString(description, exception.toString())
        emitFailedEvent("connectFailed", bleDevice, "连接失败", "CONNECT_FAILED", failure);
        scheduleReconnect(bleDevice);
    }

    override fun onConnectSuccess(bleDevice: PelbeDexBleDevice, _gatt: BluetoothGatt, status: Int) {
        if (!isConnectionAttemptCurrent(attemptId, targetId)) {
            console.log("[aike-wow-device-android] ignore stale connect success attemptId=" + attemptId.toString(10) + " source=" + source + " target=" + targetId + " status=" + status.toString());
            return;
        }
        markConnectionAttemptConnected(attemptId, targetId);
        clearReconnectTimer();
        connecting = false;
        connected = true;
        // Resetting the counter and clearing manualDisconnecting lets the next unexpected drop
        // start reconnecting afresh.
        reconnectAttempts = 0;
        manualDisconnecting = false;
        selectedDevice = bleDevice;
        startKeepAlive(bleDevice);
        val data = buildDeviceData(bleDevice);
        data.set("status", status);
        emitEvent("connectSuccess", bleDevice, "连接成功：" + readDeviceName(bleDevice), "", "", data);
    }

    override fun onDisConnected(isActiveDisConnected: Boolean, device: PelbeDexBleDevice, _gatt: BluetoothGatt, status: Int) {
        // Handled unless both checks fail; when only the attempt is stale, the active attempt is
        // left alone and only the owner record is cleared.
        val staleAttempt = !isConnectionAttemptCurrent(attemptId, targetId);
        val staleConnected = !isConnectedConnectionOwner(attemptId, targetId);
        if (staleAttempt && staleConnected) {
            console.log("[aike-wow-device-android] ignore stale disconnected attemptId=" + attemptId.toString(10) + " source=" + source + " target=" + targetId + " status=" + status.toString());
            return;
        }
        if (!staleAttempt) {
            clearActiveConnectionAttempt(attemptId, targetId, "disconnected");
        }
        clearConnectedConnectionOwner(attemptId, targetId);
        // A Wi-Fi file transfer in progress survives the BLE disconnect
        val preserveWifiTransfer = fileTransferActive && (pendingDownloadUseWifi || fileDownloadUseWifi);
        // If a Wi-Fi transfer is kept, its callbacks and transfer state stay intact; otherwise a
        // stop in progress is finished and any other transfer is cleared.
        if (!preserveWifiTransfer) {
            clearPreparedCallbacks();
        }
        clearKeepAliveTimer();
        if (!preserveWifiTransfer) {
            if (isFileTransferStopping()) {
                finishFileTransferStop(device, "ble-disconnected");
            } else {
                clearFileTransferState(device, "disconnected");
            }
        }
        // The record stream, recording, OTA and opus format are reset even while a Wi-Fi transfer
        // continues.
        closeRecordStreamOutput(device, "disconnected");
        connecting = false;
        connected = false;
        blePrepared = false;
        pendingFilesListQuery = false;
        clearFilesListQueryState();
        clearFileDeleteState();
        recording = false;
        otaRunning = false;
        resetRecordOpusFormat();
        selectedDevice = device;
        val data = buildDeviceData(device);
        data.set("active", isActiveDisConnected);
        data.set("status", status);
        data.set("wifiTransferActive", preserveWifiTransfer);
        emitEvent("disconnected", device, "设备已断开：" + readDeviceName(device), "", "", data);
        // Reconnects only when the device did not initiate the drop, the user did not ask for it,
        // and no Wi-Fi transfer is being kept.
        if (!isActiveDisConnected && !manualDisconnecting && !preserveWifiTransfer) {
            scheduleReconnect(device);
        }
    }

}
