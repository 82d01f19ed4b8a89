// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * Binary payload for JS, over a copy of the given bytes.
 */
open class Uint8Array(bytes: ByteArray) {
	private val bytes: ByteArray = bytes.copyOf()

	val length: Number
		get() = bytes.size
}
