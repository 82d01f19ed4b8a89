/*
 * Feeds BLE scan results into shared module state. A scan start sets scanning and replaces
 * scannedDevices. Each accepted device is upserted and, if it matches
 * connectRecoveryTargetDeviceId, stored as connectRecoveryMatchedDevice. At the finish, scanning
 * is cleared and the list size is reported.
 */
package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.callback.PelbeDexBleScanCallback
import com.pelbedex.ble.data.PelbeDexBleDevice
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString

/* ============================ 扫描回调 ============================ */
open class WowScanCallback : PelbeDexBleScanCallback {
    override fun onScanStarted(success: Boolean) {
        scanning = success
        // The list is replaced on every start, even a failed one, so earlier results are dropped.
        scannedDevices = UTSArray()
        val data = UTSJSONObject()
        data.set("success", success)
        // The device argument is null because this event belongs to no single device.
        emitEvent(
            "scanStarted",
            null,
            if (success) (
                "开始扫描 WoW 设备"
            ) else (
                "扫描启动失败"
            ),
            "",
            "",
            data
        )
    }

    override fun onScanFinished(scanResultList: List<PelbeDexBleDevice>) {
        run {
            var i: Int = 0
            while(i < scanResultList.size){
                val device = scanResultList[i]
                // Devices rejected by the filter are skipped entirely: they are neither stored nor
                // matched against the recovery target.
                if (shouldAcceptScannedDevice(device) == false) {
                    i++
                    continue
                }
                upsertScannedDevice(device)
                // An empty target id skips matching. A later match overwrites an earlier one, so
                // the last matching device in the list wins.
                if (connectRecoveryTargetDeviceId.length > 0 && deviceMatchesId(device, connectRecoveryTargetDeviceId)) {
                    connectRecoveryMatchedDevice = device
                }
                i++
            }
        }
        scanning = false
        val data = UTSJSONObject()
        // The count comes from scannedDevices, which also holds devices added during onScanning,
        // not from scanResultList.size.
        data.set("count", scannedDevices.length)
        emitEvent("scanFinished", null, "扫描结束，共发现 " + (scannedDevices.length.toString(10)) + " 台设备", "", "", data)
    }

    override fun onScanning(bleDevice: PelbeDexBleDevice) {
        if (shouldAcceptScannedDevice(bleDevice) == false) {
            return
        }
        upsertScannedDevice(bleDevice)
        if (connectRecoveryTargetDeviceId.length > 0 && deviceMatchesId(bleDevice, connectRecoveryTargetDeviceId)) {
            connectRecoveryMatchedDevice = bleDevice
        }
        // deviceFound is emitted only here, only for accepted devices; onScanFinished emits no
        // per-device events.
        emitStateEvent("deviceFound", bleDevice, "发现设备：" + readDeviceName(bleDevice))
    }
}
