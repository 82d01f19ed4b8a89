/*
 * Turns each network-related SDK callback for one bound device into an event. Every handler starts
 * from buildDeviceData(device), copies the callback's arguments into it under keys named after the
 * parameters, and hands the object to emitEvent with its own event name and a readable summary.
 * The status flag is copied into data for every event, and the two string arguments passed to
 * emitEvent are always empty here. The device is set in the only constructor, so it is assigned
 * before any handler can read it.
 */
package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.callback.PelbeDexNetworkCallback
import com.pelbedex.ble.data.PelbeDexBleDevice

/* ============================ 网络回调 ============================ */
open class WowNetworkCallback : PelbeDexNetworkCallback {
    /**
     * Read by every handler to tag the emitted event with the device it belongs to.
     */
    open lateinit var device: PelbeDexBleDevice

    constructor(device: PelbeDexBleDevice) : super() {
        this.device = device
    }

    override fun onSwitchNetwork(status: Boolean, enableNetwork: Boolean) {
        val data = buildDeviceData(device)
        data.set("status", status)
        data.set("enableNetwork", enableNetwork)
        emitEvent("networkSwitch", device, "网络开关：status=" + status + ", enable=" + enableNetwork, "", "", data)
    }
    override fun onNetworkState(status: Boolean, isNetworkEnable: Boolean, networkState: Int, rssi: Int) {
        val data = buildDeviceData(device)
        data.set("status", status)
        data.set("isNetworkEnable", isNetworkEnable)
        data.set("networkState", networkState)
        data.set("rssi", rssi)
        emitEvent("networkState", device, "网络状态：state=" + networkState + ", rssi=" + rssi, "", "", data)
    }
    override fun onNetworkInfo(status: Boolean, moduleModel: String, imei: String, imsi: String, iccid: String) {
        val data = buildDeviceData(device)
        data.set("status", status)
        data.set("moduleModel", moduleModel)
        data.set("imei", imei)
        data.set("imsi", imsi)
        data.set("iccid", iccid)
        // Only the module model appears in the message; imei, imsi and iccid are carried only in
        // data.
        emitEvent("networkInfo", device, "网络模块：model=" + moduleModel, "", "", data)
    }
    override fun onSwitchNetworkServer(status: Boolean, serverRegion: Int, serverType: Int) {
        val data = buildDeviceData(device)
        data.set("status", status)
        data.set("serverRegion", serverRegion)
        data.set("serverType", serverType)
        emitEvent("networkServerSwitch", device, "网络服务器切换：status=" + status, "", "", data)
    }
    override fun onNetworkServerInterval(status: Boolean, interval: Int) {
        val data = buildDeviceData(device)
        data.set("status", status)
        data.set("interval", interval)
        emitEvent("networkServerInterval", device, "网络上传周期：" + interval, "", "", data)
    }
    /**
     * Combines the interval and server-URL fields, so listeners of networkServerInfo get interval,
     * region, type and url together in one event.
     */
    override fun onNetworkServerInfo(status: Boolean, interval: Int, serverRegion: Int, serverType: Int, url: String) {
        val data = buildDeviceData(device)
        data.set("status", status)
        data.set("interval", interval)
        data.set("serverRegion", serverRegion)
        data.set("serverType", serverType)
        data.set("url", url)
        emitEvent("networkServerInfo", device, "网络服务器：" + url, "", "", data)
    }
    override fun onNetworkServerURL(status: Boolean, serverRegion: Int, serverType: Int, url: String) {
        val data = buildDeviceData(device)
        data.set("status", status)
        data.set("serverRegion", serverRegion)
        data.set("serverType", serverType)
        data.set("url", url)
        emitEvent("networkServerUrl", device, "网络服务器 URL：" + url, "", "", data)
    }
}
