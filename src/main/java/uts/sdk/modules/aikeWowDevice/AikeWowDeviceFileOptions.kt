package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 设备文件下载与删除选项。
 */
open class AikeWowDeviceFileOptions (
	/**
	 * 设备序列号。
	 */
	@JsonNotNull
	open var sn: Number,
	/**
	 * 设备文件名。
	 */
	@JsonNotNull
	open var fileName: String,
	/**
	 * 是否优先使用 Wi-Fi 文件链路，默认 BLE。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var useWifi: Boolean = false,
	/**
	 * 文件读取成功后是否自动删除，默认 false。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var autoDelete: Boolean = false,
	/**
	 * 文件起始偏移。
	 */
	@JsonNotNull
	open var offsetInBytes: Number,
	/**
	 * 是否保持 Wi-Fi 热点常开，默认 false。
	 * @defaultValue false
	 */
	@JsonNotNull
	open var keepWifiOpen: Boolean = false,
	/**
	 * 批量下载模式：设备序列号数组。
	 *
	 * 当同时传入 `batchSns` 与 `batchFileNames` 时，SDK 将以批量队列方式顺序下载全部文件；
	 * 仍需通过 如 onData 或 readBinaryFrame 接收二进制分片并自行拼接。为满足 uni-app x 平台限制，
	 * 批量下载不会返回整合后的字节数组。
	 */
	open var batchSns: UTSArray<Number>? = null,
	/**
	 * 批量下载模式：待下载文件名数组。
	 */
	open var batchFileNames: UTSArray<String>? = null,
	/**
	 * 批量下载模式：与 `batchFileNames` 一一映射的偏移量数组。
	 *
	 * 可用于给不同文件指定独立的起始 offset。
	 */
	open var batchOffsetsInBytes: UTSArray<Number>? = null,
) : UTSObject()
