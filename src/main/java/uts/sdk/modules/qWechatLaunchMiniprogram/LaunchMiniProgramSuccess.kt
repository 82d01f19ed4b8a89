/*
 * Result shape for success callbacks, holding a message and a result flag that defaults to false.
 */
package uts.sdk.modules.qWechatLaunchMiniprogram

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LaunchMiniProgramSuccess(
    @JsonNotNull
    errMsg: String,
    @JsonNotNull
    result: Boolean=false,
) : UTSObject() {
    var errMsg: String = errMsg
    
    var result: Boolean = result
}
