/*
 * Share options as a JSON object. type is lateinit and throws if read before it is set; every
 * other field, the three callbacks included, may stay null.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LimeXhsShareOptionsJSONObject : UTSJSONObject() {
    open lateinit var type: String
    open var title: String? = null
    open var summary: String? = null
    open var thumb: String? = null
    open var imageUrl: String? = null
    open var videoUrl: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
