/*
 * Holds optional success, fail and complete callbacks for a hide-page-watermark call.
 */
package uts.sdk.modules.hansWatermark

import io.dcloud.uts.UTSObject

open class HidePageWatermarkOptions (
    open var success: ((res: PageWatermarkResult) -> Unit)? = null,
    open var fail: ((err: WatermarkFail) -> Unit)? = null,
    open var complete: ((any: Any) -> Unit)? = null
): UTSObject()
