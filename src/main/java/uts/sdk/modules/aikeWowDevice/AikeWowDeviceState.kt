package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 设备状态快照。
 */
open class AikeWowDeviceState (
	/** 设备是否已初始化。 */
	initialized: Boolean = false,
	/** 设备是否正在扫描。 */
	scanning: Boolean = false,
	/** 设备是否正在连接。 */
	connecting: Boolean = false,
	/** 设备是否已连接。 */
	connected: Boolean = false,
	/** 设备是否正在录音。 */
	recording: Boolean = false,
	/** 当前选中的设备 ID。 */
	selectedDeviceId: String,
	/** 当前选中的设备名称。 */
	selectedDeviceName: String,
	/** SDK 当前版本。 */
	bleSdkVersion: String,
	/** 最近一次错误码。 */
	errorCode: String,
	/** 最近一次错误信息。 */
	errorMessage: String
) : UTSObject() {
	/** 设备是否已初始化。 */
	@JsonNotNull
	open var initialized: Boolean = initialized
	/** 设备是否正在扫描。 */
	@JsonNotNull
	open var scanning: Boolean = scanning
	/** 设备是否正在连接。 */
	@JsonNotNull
	open var connecting: Boolean = connecting
	/** 设备是否已连接。 */
	@JsonNotNull
	open var connected: Boolean = connected
	/** 设备是否正在录音。 */
	@JsonNotNull
	open var recording: Boolean = recording
	/** 当前选中的设备 ID。 */
	@JsonNotNull
	open var selectedDeviceId: String = selectedDeviceId
	/** 当前选中的设备名称。 */
	@JsonNotNull
	open var selectedDeviceName: String = selectedDeviceName
	/** SDK 当前版本。 */
	@JsonNotNull
	open var bleSdkVersion: String = bleSdkVersion
	/** 最近一次错误码。 */
	@JsonNotNull
	open var errorCode: String = errorCode
	/** 最近一次错误信息。 */
	@JsonNotNull
	open var errorMessage: String = errorMessage
}
