/*
 * Exposes the watermark module: it validates show options, fills in defaults and clamps them into
 * ranges, calls WatermarkNative, and reports each outcome through success, fail and complete
 * callbacks. A native failure becomes a WatermarkFailImpl whose code is chosen from the prefix of
 * the native error text. The ByJs functions turn JSON-object options into typed options by
 * wrapping each callback. The log flag is kept here in _logEnabled and also passed to the native
 * layer.
 */
package uts.sdk.modules.hansWatermark

import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import uts.hans.watermark.android.WatermarkNative

/**
 * Set as errSubject on every WatermarkFailImpl.
 */
val UniErrorSubject = "hans-watermark"

/**
 * isLogEnabled reads this copy and does not query the native layer, so it only tracks changes made
 * through setLogEnabled.
 */
var _logEnabled = false

// Prefers the last error reported by the native layer over the given fallback
fun resolveNativeError(defaultMessage: String): String {
	val msg = WatermarkNative.getLastError()
	if (msg.isNotEmpty()) {
		return msg
	}
	return defaultMessage
}

// Maps the error prefix of a native message to a module error code
fun resolveErrorCode(errMsg: String): Number {
	if (errMsg.startsWith("E_INVALID_PARAM")) {
		return 9010001
	}
	if (errMsg.startsWith("E_PAGE_CONTEXT_NOT_FOUND")) {
		return 9010008
	}
	return 9010005
}

/**
 * WatermarkFailImpl uses this table for the message when a failure is built with an empty errMsg.
 */
val WatermarkErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(9010001, "invalid parameter"),
	_uA(9010005, "platform exception"),
	_uA(9010006, "platform not supported"),
	_uA(9010008, "page watermark context unavailable")
	));

val setLogEnabled = fun(enabled: Boolean) {
	_logEnabled = enabled
	WatermarkNative.setLogEnabled(enabled)
}

val isLogEnabled = fun(): Boolean {
	return _logEnabled
}

val showPageWatermark = fun(options: ShowPageWatermarkOptions) {
	val text = options.text.trim()
	// Whitespace-only text fails with 9010001 here and never reaches the native layer.
	if (text.isEmpty()) {
		emitShowFail(options, 9010001, "text is required")
		return
	}

	try {
		// Defaults and ranges are opacity 0.15 in [0,1], fontSize 18 in [8,120], gapX 120 and gapY
		// 88 in [0,400], jitterPx 10 in [0,80], angleVariance 12 in [0,45]; rotation -25, color
		// "#000000" and seed 0 pass through unclamped. For example, fontSize 200 is sent as 120.
		val ok = WatermarkNative.showPageWatermark(
			text = text,
			opacity = clamp(options.opacity ?: 0.15, 0, 1),
			rotation = options.rotation ?: -25,
			fontSize = clamp(options.fontSize ?: 18, 8, 120),
			colorHex = options.color ?: "#000000",
			gapX = clamp(options.gapX ?: 120, 0, 400),
			gapY = clamp(options.gapY ?: 88, 0, 400),
			mode = resolveMode(options.mode),
			jitterPx = clamp(options.jitterPx ?: 10, 0, 80),
			angleVariance = clamp(options.angleVariance ?: 12, 0, 45),
			seed = options.seed ?: 0)

		if (!ok) {
			// With no native message, the fallback text starts with E_PLATFORM_EXCEPTION and so
			// maps to 9010005.
			val msg = resolveNativeError("E_PLATFORM_EXCEPTION: show page watermark failed")
			emitShowFail(options, resolveErrorCode(msg), msg)
			return
		}
		emitShowSuccess(options, true)
	} catch (_: Throwable) {
		emitShowFail(options, 9010005, "platform exception")
	}
}

val hidePageWatermark = fun(options: HidePageWatermarkOptions?) {
	// Null options become an empty options object with no callbacks, so the call still runs but
	// notifies nobody.
	val cfg = options ?: HidePageWatermarkOptions()
	try {
		val ok = WatermarkNative.hidePageWatermark()
		if (!ok) {
			val msg = resolveNativeError("E_PLATFORM_EXCEPTION: hide page watermark failed")
			emitHideFail(cfg, resolveErrorCode(msg), msg)
			return
		}
		emitHideSuccess(cfg, false)
	} catch (_: Throwable) {
		emitHideFail(cfg, 9010005, "platform exception")
	}
}

fun createWatermarkFail(errCode: Number, errMsg: String = ""): WatermarkFailImpl {
	return WatermarkFailImpl(errCode, errMsg);
}

/**
 * Number comparison goes through the imported compareTo. min is checked first, so clamp(1.5, 0, 1)
 * gives 1 and clamp(-3, 0, 400) gives 0.
 */
fun clamp(value: Number, min: Number, max: Number): Number {
	if (value < min) return min
	if (value > max) return max
	return value
}

/**
 * Matching is exact and case-sensitive, so null, "Grid" or any unknown string becomes "grid".
 */
fun resolveMode(mode: String?): String {
	if (mode == "stagger") return "stagger"
	if (mode == "jitter") return "jitter"
	if (mode == "dual-angle") return "dual-angle"
	return "grid"
}

/**
 * complete runs after success with the same object, which is why complete takes Any: it receives a
 * PageWatermarkResult here or a WatermarkFail from the fail helpers.
 */
fun emitShowSuccess(options: ShowPageWatermarkOptions, visible: Boolean) {
	val payload = PageWatermarkResult(visible = visible);
	options.success?.invoke(payload)
	options.complete?.invoke(payload)
}

fun emitShowFail(options: ShowPageWatermarkOptions, errCode: Number, errMsg: String = "") {
	val fail = createWatermarkFail(errCode, errMsg);
	options.fail?.invoke(fail)
	options.complete?.invoke(fail)
}

fun emitHideSuccess(options: HidePageWatermarkOptions, visible: Boolean) {
	val payload = PageWatermarkResult(visible = visible);
	options.success?.invoke(payload)
	options.complete?.invoke(payload)
}

fun emitHideFail(options: HidePageWatermarkOptions, errCode: Number, errMsg: String = "") {
	val fail = createWatermarkFail(errCode, errMsg);
	options.fail?.invoke(fail)
	options.complete?.invoke(fail)
}

@Suppress("USELESS_CAST")
fun setLogEnabledByJs(enabled: Boolean) {
	setLogEnabled(enabled)
}

@Suppress("USELESS_CAST")
fun isLogEnabledByJs(): Boolean {
	return isLogEnabled()
}

@Suppress("USELESS_CAST")
fun showPageWatermarkByJs(options: ShowPageWatermarkOptionsJSONObject) {
	// text is passed untrimmed; trimming and defaults are left to showPageWatermark.
	showPageWatermark(ShowPageWatermarkOptions(
		text = options.text,
		opacity = options.opacity,
		rotation = options.rotation,
		fontSize = options.fontSize,
		color = options.color,
		gapX = options.gapX,
		gapY = options.gapY,
		mode = options.mode,
		jitterPx = options.jitterPx,
		angleVariance = options.angleVariance,
		seed = options.seed,
		success = fun(payload){
			options.success?.invoke(payload)
		},
		fail = fun(payload){
			options.fail?.invoke(payload)
		},
		complete = fun(payload){
			options.complete?.invoke(payload)
		}
	))
}

@Suppress("USELESS_CAST")
fun hidePageWatermarkByJs(options: HidePageWatermarkOptionsJSONObject?) {
	// Null stays null so that hidePageWatermark applies its own empty defaults.
	hidePageWatermark(if (options != null) HidePageWatermarkOptions(success = fun(payload){
		options.success?.invoke(payload)
	}, fail = fun(payload){
		options.fail?.invoke(payload)
	}, complete = fun(payload){
		options.complete?.invoke(payload)
	}) else null)
}
