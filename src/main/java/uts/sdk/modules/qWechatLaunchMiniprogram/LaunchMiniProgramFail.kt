/*
 * Error type handed to fail callbacks, requiring a numeric errCode.
 */
package uts.sdk.modules.qWechatLaunchMiniprogram

import io.dcloud.uniapp.IUniError

interface LaunchMiniProgramFail : IUniError {
    override var errCode: Number
}
