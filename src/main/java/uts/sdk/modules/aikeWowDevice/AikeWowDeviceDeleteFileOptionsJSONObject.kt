package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

/**
 * 设备文件删除选项。
 */
open class AikeWowDeviceDeleteFileOptionsJSONObject : UTSJSONObject() {
	/**
	 * 设备序列号。
	 */
	open lateinit var sn: Number
	/**
	 * 待删除文件名。
	 */
	open lateinit var fileName: String
	/**
	 * 是否优先使用 Wi-Fi 链路下发删除命令。
	 *
	 * - `true`：命令通过 Wi-Fi Socket 发送，适合设备已进入 Wi-Fi 链路的场景。
	 * - `false`：命令通过 BLE 发送，适合设备当前仍处于蓝牙链路的场景。
	 *
	 * @defaultValue false
	 */
	open var useWifi: Boolean = false
}
