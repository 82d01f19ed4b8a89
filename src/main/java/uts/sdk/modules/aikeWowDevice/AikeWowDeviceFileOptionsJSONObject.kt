package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * 文件操作选项的 JSONObject 版本。
 */
open class AikeWowDeviceFileOptionsJSONObject : UTSJSONObject() {
    /** 单个文件操作使用的文件序号。 */
      open lateinit var sn: Number
    /** 单个文件操作使用的文件名。 */
      open lateinit var fileName: String
    /** 单个文件操作使用的起始偏移量。 */
      open lateinit var offsetInBytes: Number
    /** 是否自动删除文件。 */
      open var autoDelete: Boolean = false
    /** 文件操作结束后是否保持 Wi-Fi 打开。 */
      open var keepWifiOpen: Boolean = false
    /** 是否通过 Wi-Fi 执行文件操作。 */
      open var useWifi: Boolean = false
    /** 批量文件操作使用的文件序号列表。 */
      open var batchSns: UTSArray<Number>? = null
    /** 批量文件操作使用的文件名列表。 */
      open var batchFileNames: UTSArray<String>? = null
    /** 批量文件操作使用的偏移量列表。 */
      open var batchOffsetsInBytes: UTSArray<Number>? = null
}
