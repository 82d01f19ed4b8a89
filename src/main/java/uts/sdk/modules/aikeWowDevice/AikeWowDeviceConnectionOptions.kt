package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 连接管理选项。
 */
open class AikeWowDeviceConnectionOptions (
	/**
	 * 是否自动重连。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var autoReconnect: Boolean = false,
	/**
	 * 是否启用 keep-alive。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var keepAlive: Boolean = false,
	/**
	 * 自动重连间隔，单位毫秒。
	 */
	open var reconnectIntervalMs: Number? = null,
	/**
	 * keep-alive 间隔，单位毫秒。
	 */
	open var keepAliveIntervalMs: Number? = null,
	/**
	 * 最大重连次数。
	 */
	open var maxReconnectAttempts: Number? = null,
) : UTSObject()
