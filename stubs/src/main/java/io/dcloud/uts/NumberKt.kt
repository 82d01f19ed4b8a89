// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * The number operations as plain calls, for callers that name them through NumberKt.
 */
object NumberKt {
	fun compareTo(a: Number, b: Number): Int = a.compareTo(b)

	fun inc(a: Number): Number = a.inc()

	fun plus(a: Number, b: Number): Number = a.plus(b)

	fun numberEquals(a: Any?, b: Any?): Boolean = io.dcloud.uts.numberEquals(a, b)

	fun toString(n: Number, radix: Number): String = n.toString(radix)
}
