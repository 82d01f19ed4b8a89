/*
 * Exposes a StreamFail's errCode to JavaScript, reading and writing it through the wrapped
 * instance.
 */
package uts.sdk.modules.hensSse

internal class StreamFailByJsProxy(
	ins: StreamFail
) {
	lateinit var __instance: StreamFail
	init {
		this.__instance = ins
	}
	
			var errCode: Number
				get() {
					return __instance.errCode
				}
				set(value) {
					 __instance.errCode = value
				}
}
