package uts.sdk.modules.hensSse

import io.dcloud.uniapp.IUniError

interface StreamFail: IUniError { // 跨平台：错误对象限制为 IUniError（子集）
	/**
	 * Codes are looked up in StreamErrors for a default message.
	 */
	override var errCode: Number
}
