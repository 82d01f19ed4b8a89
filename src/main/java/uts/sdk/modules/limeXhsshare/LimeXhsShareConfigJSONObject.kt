/*
 * JS-side mirror of the typed config; appKey is lateinit, so reading it before assignment throws.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LimeXhsShareConfigJSONObject : UTSJSONObject() {
    open lateinit var appKey : String
    open var universalLink: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
