/*
 * Holds the result message passed to a share's success callback.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeXhsSuccessCallbackResult(
  @JsonNotNull
  open var errMsg: String
) : UTSObject()
