package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

/**
 * 设备 Wi-Fi 开关选项的 JSONObject 版本。
 */
open class AikeWowDeviceWifiOptionsJSONObject : UTSJSONObject() {
    /** 是否打开设备 Wi-Fi。 */
      open var enabled: Boolean = false
    /** 打开后是否自动连接设备热点。 */
      open var autoConnect: Boolean = false
}
