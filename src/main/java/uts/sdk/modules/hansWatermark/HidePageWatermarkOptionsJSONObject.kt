/*
 * JSON-object form of the same options, holding success, fail and complete as UTSCallback values.
 */
package uts.sdk.modules.hansWatermark

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class HidePageWatermarkOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
