package uts.sdk.modules.hansWatermark

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Passed to success and complete; visible is the watermark state after the call.
 */
open class PageWatermarkResult (

	@JsonNotNull
	open var visible: Boolean
) : UTSObject()
