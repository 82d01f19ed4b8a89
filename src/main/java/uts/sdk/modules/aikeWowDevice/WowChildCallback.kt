/*
 * Turns status callbacks for a BLE device's child device into named events. Each event carries the
 * device data plus the callback's own values. When BLE is connected, it also sends battery and
 * version queries to the child. Call and EDR queries are added only for children that report the
 * Bluetooth ability. Every handler reports on device.childDevice and falls back to the parent
 * device when that is null.
 */
package uts.sdk.modules.aikeWowDevice

import com.pelbedex.ble.callback.PelbeDexBleChildCallback
import com.pelbedex.ble.data.PelbeDexBleDevice

class WowChildCallback(device: PelbeDexBleDevice) : PelbeDexBleChildCallback() {
    /**
     * Assigned from the constructor argument in init, so it is set before any callback can run.
     */
    lateinit var device: PelbeDexBleDevice

    init {
        this.device = device
    }

    override fun onConnectedStatus(isBleConnected: Boolean, isTWSConnected: Boolean, role: String) {
        val manager = resolveManager()
        val childDevice = device.childDevice
        if (isBleConnected && childDevice != null) {
            // Each query has its own try, so a failing battery or version query does not stop the
            // later ones; the errors are dropped silently.
            try { manager.queryBattery(childDevice) } catch (_: Throwable) {}
            try { manager.queryVersion(childDevice) } catch (_: Throwable) {}
            try {
                // Call and EDR queries are sent only when the child device reports the Bluetooth
                // ability.
                if (hasDeviceAbility(childDevice, PelbeDexBleDevice.ABILITY_BLUETOOTH)) {
                    manager.queryCall(childDevice)
                    manager.queryEdr(childDevice)
                }
            } catch (_: Throwable) {}
        }
        // The queries need a real child device, but the event still goes out when childDevice is
        // null and then describes the parent instead.
        val data = buildDeviceData(childDevice ?: device)
        data.set("isBleConnected", isBleConnected)
        data.set("isTWSConnected", isTWSConnected)
        data.set("role", role)
        emitEvent(
            "childConnectedStatus",
            childDevice ?: device,
            "子设备连接：ble=${isBleConnected}, tws=${isTWSConnected}, role=${role}",
            "",
            "",
            data,
        )
    }

    override fun onUpdateBattery(left: Int, right: Int, batteryHouse: Int) {
        val childDevice = device.childDevice ?: device
        val data = buildDeviceData(childDevice)
        data.set("left", left)
        data.set("right", right)
        data.set("batteryHouse", batteryHouse)
        emitEvent(
            "childBattery",
            childDevice,
            "子设备电量：${left}% / ${right}% / ${batteryHouse}%",
            "",
            "",
            data,
        )
    }

    override fun onQueryVersion(softwareVersion: String, hardwareVersion: String) {
        val childDevice = device.childDevice ?: device
        val data = buildDeviceData(childDevice)
        data.set("softwareVersion", softwareVersion)
        data.set("hardwareVersion", hardwareVersion)
        emitEvent(
            "childVersion",
            childDevice,
            "子设备版本：SW ${softwareVersion}，HW ${hardwareVersion}",
            "",
            "",
            data,
        )
    }
}
