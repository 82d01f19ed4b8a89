/*
 * Reports a stream opening with its numeric status code and its headers as a JSON object.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class StreamOpenEvent(
	@JsonNotNull
	var statusCode: Number,
	@JsonNotNull
	var headers: UTSJSONObject,
) : UTSObject()
