/*
 * JS-side shape of the options, read field by field in launchMiniProgramByJs. userName is
 * lateinit, so reading it before it is set throws.
 */
package uts.sdk.modules.qWechatLaunchMiniprogram

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LaunchMiniProgramOptionsJSONObject : UTSJSONObject() {
    var appId: String? = null
    
    open var success: UTSCallback? = null
    
    open var fail: UTSCallback? = null
    
    lateinit var userName: String
    
    open var complete: UTSCallback? = null
    
    var path: String? = null
    
    var miniprogramType: Number? = null
}
