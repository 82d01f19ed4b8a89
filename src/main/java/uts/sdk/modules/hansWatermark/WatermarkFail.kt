/*
 * Error type handed to fail and complete callbacks, with a Number errCode.
 */
package uts.sdk.modules.hansWatermark

import io.dcloud.uniapp.IUniError

interface WatermarkFail : IUniError {

	override var errCode: Number

}
