// Stand-in for the uni-app runtime (io.dcloud.uniapp), written from the project's callers.
package io.dcloud.uniapp

open class UniError() : IUniError {
	override var errSubject: String = ""
	override var errCode: Number = 0
	override var errMsg: String = ""
	override var data: Any? = null
}
