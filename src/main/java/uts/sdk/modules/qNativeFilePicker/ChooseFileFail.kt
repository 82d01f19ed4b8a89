package uts.sdk.modules.qNativeFilePicker

import io.dcloud.uniapp.IUniError

/**
 * 选择文件失败的错误信息
 */
interface ChooseFileFail : IUniError {
	/**
	 * 错误码
	 */
	override var errCode: Number
}
