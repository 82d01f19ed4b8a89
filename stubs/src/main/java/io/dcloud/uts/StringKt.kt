// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import kotlin.text.lastIndexOf as ktLastIndexOf

/**
 * String methods with JS semantics as plain calls, for callers that name them through StringKt.
 */
object StringKt {
	fun toLowerCase(s: String): String = s.lowercase()

	fun substring(s: String, start: Number, end: Number? = null): String = jsSubstring(s, start, end)

	fun lastIndexOf(s: String, search: String): Number = s.ktLastIndexOf(search)
}
