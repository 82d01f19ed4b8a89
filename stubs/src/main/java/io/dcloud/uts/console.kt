// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import android.util.Log

/**
 * Writes to the Android log under the tag "console"; strings as they are, other values as JSON.
 */
object console {
	private fun format(args: Array<out Any?>): String = args.joinToString(" ") { arg ->
		if (arg is String) arg else try { JSON.stringify(arg) } catch (_: Throwable) { arg.toString() }
	}

	fun log(vararg args: Any?) {
		Log.i("console", format(args))
	}

	fun error(vararg args: Any?) {
		Log.e("console", format(args))
	}
}
