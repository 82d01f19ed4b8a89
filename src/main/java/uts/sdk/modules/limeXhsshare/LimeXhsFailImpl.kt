/*
 * Builds a plugin error whose message falls back to the table entry for the code, then to an empty
 * string.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uniapp.UniError

open class LimeXhsFailImpl(errCode:Number, errorMessage: String? = null) : UniError(), LimeXhsFail {

    init {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        this.errMsg = errorMessage ?: LimeXhsErrors.get(errCode) ?: ""
    }
}
