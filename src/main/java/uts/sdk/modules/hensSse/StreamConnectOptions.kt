/*
 * Stream request settings: only url must be set, while method, headers, body, timeout, protocol,
 * autoParseJson and debug may stay null.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class StreamConnectOptions(
	@JsonNotNull
	var url: String,
	var method: String? = null,
	var headers: UTSJSONObject? = null,
	var body: Any? = null,
	var timeout: Number? = null,
	var protocol: String? = null,
	var autoParseJson: Boolean? = null,
	var debug: Boolean? = null,
) : UTSObject()
