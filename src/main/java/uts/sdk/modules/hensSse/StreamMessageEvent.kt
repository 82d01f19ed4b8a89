/*
 * One stream message with an optional event name and id, its data and raw text.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamMessageEvent(
	var event: String? = null,
	var id: String? = null,
	@JsonNotNull
	var data: Any?,
	@JsonNotNull
	var rawText: String,
) : UTSObject()
