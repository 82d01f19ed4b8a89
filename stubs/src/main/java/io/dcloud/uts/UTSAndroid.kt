// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import java.io.File

/**
 * The Android side of the runtime. The host hands in its activity (setUniActivity) and forwards
 * the activity's permission results (onRequestPermissionsResult).
 */
object UTSAndroid {
	private class PermissionRequest(
		val activity: Activity,
		val granted: UTSArray<String>,
		val success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
		val fail: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit,
		val requestAll: Boolean
	)

	private var activity: Activity? = null
	private val permissionRequests = HashMap<Int, PermissionRequest>()
	private var lastRequestCode = 0x5500

	fun getUniActivity(): Activity? = activity

	/**
	 * Host side: the activity that pages run in, or null when there is none.
	 */
	fun setUniActivity(activity: Activity?) {
		this.activity = activity
	}

	/**
	 * The application context of the uni activity.
	 */
	fun getAppContext(): Context? = activity?.applicationContext

	/**
	 * JS typeof of a native value.
	 */
	fun `typeof`(value: Any?): String = when (value) {
		null -> "object"
		is String -> "string"
		is Number -> "number"
		is Boolean -> "boolean"
		is Function<*>, is UTSCallback -> "function"
		else -> "object"
	}

	/**
	 * Maps an app path to an absolute one. An existing absolute file stays as it is,
	 * "unifile://cache/x" lies in the cache dir and other "unifile://x" in the files dir; anything
	 * else is a packaged resource, "/android_asset/" plus the path without its leading "/" or "./".
	 */
	fun convert2AbsFullPath(path: String): String {
		if (path.startsWith("/") && File(path).exists()) return path
		if (path.startsWith("unifile://")) {
			val ctx = getAppContext()
			val rest = path.removePrefix("unifile://")
			if (rest.startsWith("cache/")) return File(ctx?.cacheDir, rest.removePrefix("cache/")).absolutePath
			return File(ctx?.filesDir, rest).absolutePath
		}
		return "/android_asset/" + path.removePrefix("./").trimStart('/')
	}

	/**
	 * Asks the user for the permissions not yet granted. success gets allRight true when all are
	 * granted (at once when they already are); fail gets those denied. With requestAll false a
	 * partial grant also reaches success, with allRight false.
	 */
	fun requestSystemPermission(
		context: Activity,
		permissions: UTSArray<String>,
		success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
		fail: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit,
		requestAll: Boolean
	) {
		val granted = UTSArray<String>()
		val missing = UTSArray<String>()
		for (p in permissions) {
			if (context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted.add(p) else missing.add(p)
		}
		if (missing.isEmpty()) {
			success(true, granted)
			return
		}
		val requestCode = ++lastRequestCode
		permissionRequests[requestCode] = PermissionRequest(context, granted, success, fail, requestAll)
		context.requestPermissions(missing.toTypedArray(), requestCode)
	}

	/**
	 * Host side: forwards Activity.onRequestPermissionsResult. Returns false for a request code
	 * that is not the runtime's.
	 */
	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
		val request = permissionRequests.remove(requestCode) ?: return false
		val granted = UTSArray<String>()
		granted.addAll(request.granted)
		val denied = UTSArray<String>()
		for (i in permissions.indices) {
			if (i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]) else denied.add(permissions[i])
		}
		// An interrupted request answers with no permissions at all: nothing was granted.
		if (denied.isEmpty() && permissions.isNotEmpty()) {
			request.success(true, granted)
			return true
		}
		if (!request.requestAll && granted.isNotEmpty()) {
			request.success(false, granted)
		}
		val doNotAskAgain = denied.any { !request.activity.shouldShowRequestPermissionRationale(it) }
		request.fail(doNotAskAgain, denied)
		return true
	}
}
