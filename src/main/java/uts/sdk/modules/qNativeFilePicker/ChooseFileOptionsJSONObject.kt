/*
 * Mirrors ChooseFileOptions field for field with the same defaults, but holds the three callbacks
 * as untyped UTSCallback values instead of typed functions.
 */
package uts.sdk.modules.qNativeFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ChooseFileOptionsJSONObject : UTSJSONObject() {
	var multiple: Boolean? = false
	var maxCount: Number? = null
	var mimeTypes: UTSArray<String>? = null
	var extensions: UTSArray<String>? = null
	var fileTypes: UTSArray<String>? = null
	var copyToCache: Boolean? = true
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
