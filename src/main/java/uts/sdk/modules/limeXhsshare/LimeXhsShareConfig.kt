/*
 * Typed settings for one wrapper instance: appKey is needed to register, and the callbacks receive
 * only the registration result.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeXhsShareConfig(
    @JsonNotNull
    open var appKey : String,
    open var universalLink: String? = null,
    open var success: ((result: LimeXhsSuccessCallbackResult) -> Unit)? = null,
    open var fail: ((err: LimeXhsFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
