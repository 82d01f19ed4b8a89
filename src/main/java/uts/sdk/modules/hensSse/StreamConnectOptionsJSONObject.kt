package uts.sdk.modules.hensSse

import io.dcloud.uts.UTSJSONObject

/**
 * JS-side counterpart of StreamConnectOptions; connectStreamByJs copies each field in order.
 * url is lateinit, so reading it while unset throws.
 */
open class StreamConnectOptionsJSONObject : UTSJSONObject() {
	open lateinit var url: String
	open var method: String? = null
	open var headers: UTSJSONObject? = null
	open var body: Any? = null
	open var timeout: Number? = null
	open var protocol: String? = null
	open var autoParseJson: Boolean? = null
	open var debug: Boolean? = null
}
