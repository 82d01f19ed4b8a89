package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 蓝牙权限检查结果。
 */
open class AikeWowDeviceBleAccessResult (
	/**
	 * 蓝牙权限、系统状态和定位前置条件是否已满足。
	 *
	 * @defaultValue false
	 */
	@JsonNotNull
	open var ready: Boolean = false,
	/**
	 * 蓝牙权限与系统可用性状态。
	 *
	 * - `authorized`：权限与系统状态正常。
	 * - `unauthorized`：权限未授权，可调用 `requestBleAccess()` 触发系统授权。
	 * - `denied`：权限已被拒绝。
	 * - `restricted`：权限受系统限制，通常需要前往设置页处理。
	 * - `bluetoothOff`：系统蓝牙已关闭或不处于可用状态。
	 * - `locationOff`：设备定位服务未开启，Android 扫描前置条件不满足。
	 * - `checking`：系统仍在检查权限状态。
	 * - `unknown`：无法识别的平台状态。
	 */
	@JsonNotNull
	open var status: String,
	/**
	 * 本次调用后本地权限已经是可用状态。该字段只表达权限结果，不承载 UI 状态。
	 *
	 * @defaultValue false
	 */
	@JsonNotNull
	open var permissionRequested: Boolean = false,
	/**
	 * 应用内是否允许再次触发系统授权。
	 *
	 * - iOS 未决策状态返回 `true`。
	 * - Android 支持重新申请且没有永久拒绝状态时返回 `true`。
	 *
	 * @defaultValue false
	 */
	@JsonNotNull
	open var canRequestAgain: Boolean = false,
	/**
	 * 是否应引导用户前往系统设置页处理。
	 *
	 * @defaultValue false
	 */
	@JsonNotNull
	open var shouldOpenSettings: Boolean = false,
	/**
	 * 当前权限状态对应的稳定错误码。
	 */
	@JsonNotNull
	open var errorCode: String,
	/**
	 * 当前权限状态的错误说明或用户处理建议。
	 */
	@JsonNotNull
	open var errorMessage: String,
) : UTSObject()
