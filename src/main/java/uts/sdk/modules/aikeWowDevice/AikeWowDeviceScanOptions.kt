package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSObject

/**
 * 设备扫描参数。
 */
open class AikeWowDeviceScanOptions (
	/** 按厂商代码过滤。 */
	manufacturerCode: String? = null,
	/** 按设备名前缀过滤。 */
	namePrefix: String? = null
) : UTSObject() {
	/** 按厂商代码过滤。 */
	open var manufacturerCode: String? = manufacturerCode
	/** 按设备名前缀过滤。 */
	open var namePrefix: String? = namePrefix
}
