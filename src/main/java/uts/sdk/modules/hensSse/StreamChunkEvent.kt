/*
 * Wraps one piece of raw stream text sent to chunk listeners.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamChunkEvent(
	@JsonNotNull
	var text: String,
) : UTSObject()
