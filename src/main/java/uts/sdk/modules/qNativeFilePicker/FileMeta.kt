package uts.sdk.modules.qNativeFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * What the content provider tells about a picked uri.
 */
open class FileMeta(
	@JsonNotNull
	open var name: String,
	open var size: Number?,
	open var mimeType: String?
) : UTSObject()
