package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

/**
 * SDK 初始化参数的 JSONObject 版本。
 */
open class AikeWowDeviceInitOptionsJSONObject : UTSJSONObject() {
    /** 应用的唯一标识。 */
      open lateinit var appKey: String
}
