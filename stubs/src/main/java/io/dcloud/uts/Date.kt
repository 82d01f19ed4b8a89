// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

object Date {
	/**
	 * Milliseconds since the epoch.
	 */
	fun now(): Number = System.currentTimeMillis()
}
