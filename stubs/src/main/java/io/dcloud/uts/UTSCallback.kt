// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * A JS function handed to native code; the host implements invoke. fnJS caches the native wrapper
 * that a module builds around it.
 */
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}
