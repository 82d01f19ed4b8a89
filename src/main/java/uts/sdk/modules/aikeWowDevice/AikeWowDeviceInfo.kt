package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 扫描到的设备对象。
 */
open class AikeWowDeviceInfo (
	/** SDK 设备 ID。 */
	deviceId: String,
	/** 设备名称。 */
	name: String,
	/** 设备 MAC 地址。 */
	mac: String,
	/** 设备唯一标识。 */
	idMark: String,
	/** 设备本地名称。 */
	localName: String,
	/** 设备 code。 */
	deviceCode: String,
	/** 设备 sku。 */
	sku: String,
	/** 设备类型。 */
	deviceType: Number,
	/** 蓝牙协议版本。 */
	protocolVersion: Number,
	/** 信号强度。 */
	rssi: Number,
	/** 是否已连接。 */
	connected: Boolean = false,
	/** 是否已绑定。 */
	bound: Boolean = false,
	/** 是否处于 AI 模式。 */
	aiMode: Boolean = false,
	/** 是否支持存储能力。 */
	supportStorage: Boolean = false,
	/** 是否支持 Wi-Fi。 */
	supportWifi: Boolean = false,
	/** 是否支持会议记录。 */
	supportMeetingRecord: Boolean = false,
	/** 是否支持通话记录。 */
	supportCallRecord: Boolean = false,
	/** 是否支持蓝牙。 */
	supportBluetooth: Boolean = false,
	/** 是否支持网络能力。 */
	supportNetwork: Boolean = false,
	/** 是否支持儿童机能力。 */
	supportChild: Boolean = false,
	/** 是否支持 Buds1V1 能力。 */
	supportBuds1v1: Boolean = false,
	/** 是否支持 AI 笔记能力。 */
	supportAiNotes: Boolean = false,
	/** 是否支持媒体录音能力。 */
	supportMediaRecord: Boolean = false,
	/** 是否支持闪记能力。 */
	supportFlashNote: Boolean = false,
	/** 是否支持录音标记能力。 */
	supportRecordMark: Boolean = false,
	/** 是否支持录音暂停恢复能力。 */
	supportRecordPauseResume: Boolean = false
) : UTSObject() {
	/** SDK 设备 ID。 */
	@JsonNotNull
	open var deviceId: String = deviceId
	/** 设备名称。 */
	@JsonNotNull
	open var name: String = name
	/** 设备 MAC 地址。 */
	@JsonNotNull
	open var mac: String = mac
	/** 设备唯一标识。 */
	@JsonNotNull
	open var idMark: String = idMark
	/** 设备本地名称。 */
	@JsonNotNull
	open var localName: String = localName
	/** 设备 code。 */
	@JsonNotNull
	open var deviceCode: String = deviceCode
	/** 设备 sku。 */
	@JsonNotNull
	open var sku: String = sku
	/** 设备类型。 */
	@JsonNotNull
	open var deviceType: Number = deviceType
	/** 蓝牙协议版本。 */
	@JsonNotNull
	open var protocolVersion: Number = protocolVersion
	/** 信号强度。 */
	@JsonNotNull
	open var rssi: Number = rssi
	/** 是否已连接。 */
	@JsonNotNull
	open var connected: Boolean = connected
	/** 是否已绑定。 */
	@JsonNotNull
	open var bound: Boolean = bound
	/** 是否处于 AI 模式。 */
	@JsonNotNull
	open var aiMode: Boolean = aiMode
	/** 是否支持存储能力。 */
	@JsonNotNull
	open var supportStorage: Boolean = supportStorage
	/** 是否支持 Wi-Fi。 */
	@JsonNotNull
	open var supportWifi: Boolean = supportWifi
	/** 是否支持会议记录。 */
	@JsonNotNull
	open var supportMeetingRecord: Boolean = supportMeetingRecord
	/** 是否支持通话记录。 */
	@JsonNotNull
	open var supportCallRecord: Boolean = supportCallRecord
	/** 是否支持蓝牙。 */
	@JsonNotNull
	open var supportBluetooth: Boolean = supportBluetooth
	/** 是否支持网络能力。 */
	@JsonNotNull
	open var supportNetwork: Boolean = supportNetwork
	/** 是否支持儿童机能力。 */
	@JsonNotNull
	open var supportChild: Boolean = supportChild
	/** 是否支持 Buds1V1 能力。 */
	@JsonNotNull
	open var supportBuds1v1: Boolean = supportBuds1v1
	/** 是否支持 AI 笔记能力。 */
	@JsonNotNull
	open var supportAiNotes: Boolean = supportAiNotes
	/** 是否支持媒体录音能力。 */
	@JsonNotNull
	open var supportMediaRecord: Boolean = supportMediaRecord
	/** 是否支持闪记能力。 */
	@JsonNotNull
	open var supportFlashNote: Boolean = supportFlashNote
	/** 是否支持录音标记能力。 */
	@JsonNotNull
	open var supportRecordMark: Boolean = supportRecordMark
	/** 是否支持录音暂停恢复能力。 */
	@JsonNotNull
	open var supportRecordPauseResume: Boolean = supportRecordPauseResume
}
