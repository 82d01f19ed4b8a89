/*
 * Typed options for launchMiniProgram with target identifiers, an optional path and type, and
 * three optional callbacks. userName is required and marked JsonNotNull, while the other values
 * default to null. Constructor arguments initialize mutable properties that callers may later
 * reassign.
 */
package uts.sdk.modules.qWechatLaunchMiniprogram

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LaunchMiniProgramOptions(
    appId: String? = null,
    @JsonNotNull
    userName: String,
    path: String? = null,
    miniprogramType: Number? = null,
    success: ((res: LaunchMiniProgramSuccess)->Unit)? = null,
    fail: ((error: LaunchMiniProgramFail)->Unit)? = null,
    complete: ((res: Any)->Unit)? = null,
) : UTSObject() {
    var appId: String? = appId
    
    var userName: String = userName
    
    var path: String? = path
    
    var miniprogramType: Number? = miniprogramType
    
    var success: ((res: LaunchMiniProgramSuccess)->Unit)? = success
    
    var fail: ((error: LaunchMiniProgramFail)->Unit)? = fail
    
    var complete: ((res: Any)->Unit)? = complete
}
