/*
 * Fills subject, code, and the matching message, with an empty message for unknown codes.
 */
package uts.sdk.modules.qWechatLaunchMiniprogram

import io.dcloud.uniapp.UniError

open class LaunchMiniProgramFailImpl(
    errCode: Number,
) : UniError(), LaunchMiniProgramFail {
    init {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        this.errMsg = LaunchMiniProgramErrors.get(errCode) ?: ""
    }
}
