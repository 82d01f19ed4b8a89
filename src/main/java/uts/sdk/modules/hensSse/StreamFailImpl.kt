package uts.sdk.modules.hensSse

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSJSONObject

internal open class StreamFailImpl (errCode: Number, message: String?, data: UTSJSONObject?):
	UniError(),
StreamFail {
	
	override lateinit var errCode: Number
	
	init {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		// Fall back to the known message for this code when none is given
		val knownMessage = StreamErrors[errCode]
		// An explicit message wins; an unknown code without one leaves errMsg empty.
		this.errMsg = message ?: (knownMessage ?: "")
		this.data = data
	}
	

}
