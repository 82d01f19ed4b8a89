package uts.sdk.modules.qNativeFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Defaults are multiple false and copyToCache true, with everything else null. The types stay
 * nullable, so a caller passing null explicitly keeps null instead of the default.
 */
open class ChooseFileOptions (
	/**
	 * 选取时是否多选
	 */
	open var multiple: Boolean? = false,

	/**
	 * 选择文件的最大数量
	 */
	open var maxCount: Number? = null,

	/**
	 * 限制可选的 mimeType，可以配置多个：
	 * [“*&#x2F;*”, “image&#x2F;*” ,”video&#x2F;*”,”application&#x2F;pdf”]
	 */
	open var mimeTypes: UTSArray<String>? = null,

	/**
	 * 限制可选文件的扩展名，如 ['pdf']
	 */
	open var extensions: UTSArray<String>? = null,

	/**
	 * 受支持的类型
	 */
	open var fileTypes: UTSArray<String>? = null,

	/**
	 * 可选的，是否复制文件到缓存目录，默认为 true
	 * @defaultType true
	 */
	open var copyToCache: Boolean? = true,

	/**
	 * @description 接口调用成功的回调函数，返回内容详见返回参数说明。
	 */
	open var success: ((res: ChooseFileSuccess) -> Unit)? = null,

	/**
	 * @description 接口调用失败的回调函数。
	 */
	open var fail: ((err: ChooseFileFail) -> Unit)? = null,

	/**
	 * @description 接口调用结束的回调函数（调用成功、失败都会执行）。
	 */
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
