package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * SDK 初始化参数。
 */
open class AikeWowDeviceInitOptions (
	/** 应用的唯一标识。 */
	appKey: String
) : UTSObject() {
	/** 应用的唯一标识。 */
	@JsonNotNull
	open var appKey: String = appKey
}
