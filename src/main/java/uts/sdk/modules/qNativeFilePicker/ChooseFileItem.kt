package uts.sdk.modules.qNativeFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 选中的文件
 */
open class ChooseFileItem(
	@JsonNotNull
	open var name: String,
	open var size: Number?,
	open var mimeType: String?,
	/**
	 * content:// uri
	 */
	@JsonNotNull
	open var uri: String,
	/**
	 * Copy in the cache dir; null when copyToCache is off or the copy failed.
	 */
	open var tempPath: String?
) : UTSObject()
