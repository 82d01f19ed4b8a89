package uts.sdk.modules.qNativeFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 	接口调用结果。
 */
open class ChooseFileSuccess(
	/**
	 * 接口调用结果信息
	 */
	@JsonNotNull
	open var errMsg: String,
	@JsonNotNull
	open var files: UTSArray<ChooseFileItem>
) : UTSObject()
