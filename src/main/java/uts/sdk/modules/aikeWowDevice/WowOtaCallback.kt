/*
 * Reports firmware-update progress for one device as events, and clears the shared otaRunning flag
 * when the update ends with either failure or success.
 */
package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.callback.PelbeDexBleOTACallback
import com.pelbedex.ble.data.PelbeDexBleDevice
import com.pelbedex.ble.exception.OTAException

/* ============================ OTA 回调 ============================ */
open class WowOtaCallback : PelbeDexBleOTACallback {
    open lateinit var device: PelbeDexBleDevice

    constructor(device: PelbeDexBleDevice) {
        this.device = device
    }

    override fun onPrepared() {
        emitStateEvent("otaPrepared", device, "OTA 已准备")
    }

    override fun onFail(exception: OTAException) {
        // The flag is reset before emitting, so listeners of otaFailed already see otaRunning as
        // false.
        otaRunning = false
        emitFailedEvent("otaFailed", device, "OTA 失败", "OTA_FAILED", exception.toString())
    }

    override fun onSuccess() {
        otaRunning = false
        emitStateEvent("otaSuccess", device, "OTA 成功")
    }

    override fun onProgress(current: Int, total: Int) {
        val data = buildDeviceData(device)
        data.set("current", current)
        data.set("total", total)
        // Current and total are passed as given; no percentage is computed here.
        emitEvent("otaProgress", device, "OTA 进度：" + current + "/" + total, "", "", data)
    }
}
