package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

/**
 * 设备扫描参数的 JSONObject 版本。
 */
open class AikeWowDeviceScanOptionsJSONObject : UTSJSONObject() {
    /** 按厂商代码过滤。 */
      open var manufacturerCode: String? = null
    /** 按设备名前缀过滤。 */
      open var namePrefix: String? = null
}
