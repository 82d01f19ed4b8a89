/*
 * Builds the error object for fail callbacks and sets errSubject to the module subject.
 */
package uts.sdk.modules.hansWatermark

import io.dcloud.uniapp.UniError

open class WatermarkFailImpl : UniError, WatermarkFail {

	constructor(errCode: Number, errMsg: String = "") : super() {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		var rawErrMsg = errMsg
		// An empty message falls back to the table, so 9010006 gives "platform not supported" and
		// an unmapped code gives "unknown error".
		if (rawErrMsg.length <= 0) {
			rawErrMsg = WatermarkErrors.get(errCode) ?: "unknown error"
		}
		this.errMsg = rawErrMsg
	}

	override lateinit var errCode: Number

}
