/*
 * Holds the settings for one share: a required type, optional content fields, and three optional
 * callbacks for success, failure and completion.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeXhsShareOptions(
  @JsonNotNull
  open var type: String,
  open var title: String? = null,
  open var summary: String? = null,
  open var thumb: String? = null,
  open var imageUrl: String? = null,
  open var videoUrl: String? = null,
  open var success: ((res: LimeXhsSuccessCallbackResult) -> Unit)? = null,
  open var fail: ((err: LimeXhsFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
