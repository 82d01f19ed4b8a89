package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 设备绑定设置选项。
 */
open class AikeWowDeviceBindOptions (
	/**
	 * 是否开启自动绑定。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var isBound: Boolean = false,
	/**
	 * 是否清理用户绑定参数。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var cleanPara: Boolean = false,
	/**
	 * 是否清理设备文件。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var formatFlash: Boolean = false,
) : UTSObject()
