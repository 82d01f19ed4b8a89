package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

/**
 * OTA 升级包准备参数的 JSONObject 版本。
 */
open class AikeWowDeviceOtaOptionsJSONObject : UTSJSONObject() {
    /** 本地升级包文件路径。 */
      open lateinit var filePath: String
}
