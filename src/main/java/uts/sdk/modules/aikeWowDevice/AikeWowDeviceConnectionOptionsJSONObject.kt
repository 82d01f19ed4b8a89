package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

/**
 * 连接管理选项。
 */
open class AikeWowDeviceConnectionOptionsJSONObject : UTSJSONObject() {
	/**
	 * 是否自动重连。
	 * @defaultValue false
	 */
	open var autoReconnect: Boolean = false
	/**
	 * 是否启用 keep-alive。
	 * @defaultValue false
	 */
	open var keepAlive: Boolean = false
	/**
	 * 自动重连间隔，单位毫秒。
	 */
	open var reconnectIntervalMs: Number? = null
	/**
	 * keep-alive 间隔，单位毫秒。
	 */
	open var keepAliveIntervalMs: Number? = null
	/**
	 * 最大重连次数。
	 */
	open var maxReconnectAttempts: Number? = null
}
