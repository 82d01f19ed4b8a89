// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import kotlin.text.indexOf as ktIndexOf
import kotlin.text.split as ktSplit

// String methods with JS semantics.

// A JS index argument: NaN counts as 0 and fractions are dropped; a negative value counts from the
// end when fromEnd is set, and the result lies within 0..len.
private fun jsIndex(n: Number, len: Int, fromEnd: Boolean): Int {
	val d = n.toDouble()
	if (d.isNaN()) return 0
	var i = if (d < 0) Math.ceil(d) else Math.floor(d)
	if (fromEnd && i < 0) i += len
	return Math.min(Math.max(i, 0.0), len.toDouble()).toInt()
}

internal fun jsSubstring(s: String, start: Number, end: Number?): String {
	val a = jsIndex(start, s.length, false)
	val b = if (end == null) s.length else jsIndex(end, s.length, false)
	return s.subSequence(Math.min(a, b), Math.max(a, b)).toString()
}

fun String.indexOf(search: String): Number = this.ktIndexOf(search)

fun String.slice(start: Number, end: Number? = null): String {
	val a = jsIndex(start, this.length, true)
	val b = if (end == null) this.length else jsIndex(end, this.length, true)
	return if (a >= b) "" else this.subSequence(a, b).toString()
}

fun String.split(sep: String): UTSArray<String> {
	val out = UTSArray<String>()
	if (sep.isEmpty()) {
		for (c in this) out.add(c.toString())
	} else {
		out.addAll(this.ktSplit(sep))
	}
	return out
}

fun String.toUpperCase(): String = this.uppercase()

fun String.substring(start: Number, end: Number? = null): String = jsSubstring(this, start, end)

/**
 * Replaces the first occurrence only.
 */
fun String.replace(search: String, replacement: String): String {
	val i = this.ktIndexOf(search)
	if (i < 0) return this
	return this.subSequence(0, i).toString() + replacement + this.subSequence(i + search.length, this.length)
}
