// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import java.math.BigDecimal

// JS has one number type. Integral values stay Int or Long while they fit, anything else is done
// in Double, and integral values print without a fraction.

private fun isIntegral(n: Number): Boolean = n is Int || n is Long || n is Short || n is Byte

private fun fromLong(v: Long): Number = if (v >= Int.MIN_VALUE && v <= Int.MAX_VALUE) v.toInt() else v

operator fun Number.compareTo(other: Number): Int {
	if (isIntegral(this) && isIntegral(other)) return this.toLong().compareTo(other.toLong())
	return this.toDouble().compareTo(other.toDouble())
}

operator fun Number.plus(other: Number): Number {
	if (isIntegral(this) && isIntegral(other)) {
		try {
			return fromLong(Math.addExact(this.toLong(), other.toLong()))
		} catch (_: ArithmeticException) {}
	}
	return this.toDouble() + other.toDouble()
}

operator fun Number.minus(other: Number): Number {
	if (isIntegral(this) && isIntegral(other)) {
		try {
			return fromLong(Math.subtractExact(this.toLong(), other.toLong()))
		} catch (_: ArithmeticException) {}
	}
	return this.toDouble() - other.toDouble()
}

operator fun Number.inc(): Number = this.plus(1)

fun Number.toString(radix: Number): String {
	val r = radix.toInt()
	if (isIntegral(this)) return java.lang.Long.toString(this.toLong(), r)
	val d = this.toDouble()
	if (d.isNaN()) return "NaN"
	if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
	if (d == Math.floor(d) && Math.abs(d) < 1e21) {
		return BigDecimal(d).toBigInteger().toString(r)
	}
	return d.toString()
}

/**
 * Numeric equality across Int, Long and Double; other values compare with equals.
 */
fun numberEquals(a: Any?, b: Any?): Boolean {
	if (a is Number && b is Number) {
		if (isIntegral(a) && isIntegral(b)) return a.toLong() == b.toLong()
		return a.toDouble() == b.toDouble()
	}
	return a == b
}
