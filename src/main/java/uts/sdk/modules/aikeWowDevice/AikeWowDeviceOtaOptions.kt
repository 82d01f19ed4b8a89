package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * OTA 升级包准备参数。
 */
open class AikeWowDeviceOtaOptions (
	/** 本地升级包文件路径。 */
	filePath: String
) : UTSObject() {
	/** 本地升级包文件路径。 */
	@JsonNotNull
	open var filePath: String = filePath
}
