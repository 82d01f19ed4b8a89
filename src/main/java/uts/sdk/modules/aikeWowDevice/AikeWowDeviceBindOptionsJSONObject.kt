package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

/**
 * 设备绑定设置选项。
 */
open class AikeWowDeviceBindOptionsJSONObject : UTSJSONObject() {
	/**
	 * 是否开启自动绑定。
	 * @defaultValue false
	 */
	open var isBound: Boolean = false
	/**
	 * 是否清理用户绑定参数。
	 * @defaultValue false
	 */
	open var cleanPara: Boolean = false
	/**
	 * 是否清理设备文件。
	 * @defaultValue false
	 */
	open var formatFlash: Boolean = false
}
