package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import io.dcloud.uts.Uint8Array

/**
 * 设备事件结构。
 */
open class AikeWowDeviceEvent (
	/**
	 * 事件类型。
	 */
	@JsonNotNull
	open var type: String,
	/**
	 * 当前关联的设备 ID。
	 */
	@JsonNotNull
	open var deviceId: String,
	/**
	 * 当前关联的设备名。
	 */
	@JsonNotNull
	open var deviceName: String,
	/**
	 * 事件说明。连接恢复重连成功时等同于逻辑层曾拿到 ready 的稳定描述。
	 */
	@JsonNotNull
	open var message: String,
	/**
	 * 错误事件码。
	 */
	@JsonNotNull
	open var errorCode: String,
	/**
	 * 错误事件说明。
	 */
	@JsonNotNull
	open var errorMessage: String,
	/**
	 * 事件附加数据，例如 `requestId`、`fileKey`、`artifact` 等可选字段。
	 * 连接恢复重连成功时，事件自带的 `deviceInfo` 等设备非敏感说明会收敛合并到本字段；
	 * `device` 代表恢复成功后的设备摘要；`deviceInfo` 保留原始设备信息 JSON 以便透传；
	 * `recoveryMode` 记录恢复策略，例如 `fullRebind`；
	 * `storedToken` 用于标记本次重连是否命中内置 token。
	 * `manualRecoveryReason`、`manualRecoveryErrorCode`、`manualRecoveryErrorMessage` 用于标记普通重连失败后，
	 * 是否回退到 discover + full bind 链路以及回退失败时的最终错误信息。
	 *
	 * 注意：
	 * - SDK 不会自动把 token 透传进普通事件 payload 或 artifact 的 `transport`
	 * - 若业务层确有需要，可显式把脱敏后的 `transport` 合并进事件 `data`
	 * - 系统内置保存 / 恢复无需监听 `AIKE_WOW_DEVICE_EVENT_BIND_RESOLVED`
	 * - 只有业务层完全不依赖内置保存 / 恢复能力、想自实现持久化时，才需要监听该事件持久化 token
	 * - 一旦拿到 token，推荐优先优化连接层的后续恢复细节（如 discover 后优先 full bind），
	 *   并把最近设备保留为最后兜底；不要把普通事件字段暴露的 token 再当成新的业务层保存入口
	 */
	@JsonNotNull
	open var data: UTSJSONObject,
	/**
	 * 音频事件专用字段，承载一段原始 Opus 二进制。
	 *
	 * 该字段把 `type=audio` 事件与 `Uint8Array` 二进制 payload 统一收口成单事件，避免业务层
	 * 再额外等待第二条 artifact 事件才能播放当前帧。`artifact.base64` 仍保留并与
	 * `data.base64` 同步，方便依赖 base64 的现有链路继续工作。
	 */
	open var opusData: Uint8Array? = null,
) : UTSObject()
