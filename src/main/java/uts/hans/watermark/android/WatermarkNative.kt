/*
 * Draws a tiled, semi-transparent text watermark over the current uni activity by adding a
 * full-size, non-interactive view to its window's decor view. Show and hide move their work onto
 * the main thread and block the caller for up to 1500 ms on a latch, then record the outcome in
 * lastError. After a successful show, the config is kept, and three things re-attach or raise the
 * overlay: a global-layout listener on the decor root, a root-detach listener, and
 * application-wide lifecycle callbacks. Hide clears that state, removes the view and unregisters
 * all of these listeners.
 */
package uts.hans.watermark.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Single shared state holder; every view and listener field below is touched only on the main
 * thread, while the public show and hide calls may come from any thread. The visibility and config
 * fields and the lifecycle registration flag, which those calls write on the caller's thread, are
 * volatile; the flag is written after and read before the callback fields it guards.
 */
object WatermarkNative {
	/**
	 * Snapshot of the clamped, normalized show parameters; it is stored in lastConfig so every
	 * later reapply redraws with the same values.
	 */
	private data class WatermarkConfig(
		val text: String,
		val opacity: Float,
		val rotation: Float,
		val fontSize: Float,
		val color: Int,
		val gapX: Float,
		val gapY: Float,
		val mode: String,
		val jitterPx: Float,
		val angleVariance: Float,
		val seed: Int
	)

	/**
	 * Gates the trace, success and failure console output; it does not affect behaviour.
	 */
	private var logEnabled: Boolean = false
	/**
	 * Used by hide when no activity is available, and to defer a reapply to the next loop pass
	 * after the observed root detaches.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	public fun setLogEnabled(enabled: Boolean) {
		logEnabled = enabled
	}

	public fun isLogEnabled(): Boolean = logEnabled

	/**
	 * Holds the message of the most recent reported failure; a reported success resets it to
	 * empty, while the silent reapply paths never touch it.
	 */
	public fun getLastError(): String = lastError

	/**
	 * Returns true only when the overlay was attached or updated on the main thread within the
	 * timeout. Inputs are clamped rather than rejected: opacity 1.7 becomes 1.0, fontSize 4
	 * becomes 8, gapX 500 becomes 400, an unknown mode becomes grid and an unparsable colorHex
	 * becomes black.
	 */
	public fun showPageWatermark(
		text: String,
		opacity: Number,
		rotation: Number,
		fontSize: Number,
		colorHex: String,
		gapX: Number,
		gapY: Number,
		mode: String,
		jitterPx: Number,
		angleVariance: Number,
		seed: Number
	): Boolean {
		if (text.isBlank()) return failBoolean("E_INVALID_PARAM: text is empty")
		val activity = safeGetUniActivity()
		if (activity == null) return failBoolean("E_PAGE_CONTEXT_NOT_FOUND: uni activity is null")

		val config = WatermarkConfig(
			text = text,
			opacity = clamp(opacity.toDouble(), 0.0, 1.0).toFloat(),
			rotation = rotation.toFloat(),
			fontSize = clamp(fontSize.toDouble(), 8.0, 120.0).toFloat(),
			color = parseColor(colorHex, Color.BLACK),
			gapX = clamp(gapX.toDouble(), 0.0, 400.0).toFloat(),
			gapY = clamp(gapY.toDouble(), 0.0, 400.0).toFloat(),
			mode = normalizeMode(mode),
			jitterPx = clamp(jitterPx.toDouble(), 0.0, 80.0).toFloat(),
			angleVariance = clamp(angleVariance.toDouble(), 0.0, 45.0).toFloat(),
			seed = seed.toInt()
		)

		trace("show requested: mode=${config.mode}, textLen=${text.length}")
		// Activity.runOnUiThread runs the block immediately when already on the UI thread, so a
		// main-thread caller does not wait on its own latch. The countDown/await pair also makes
		// the block's write to ok visible here.
		val latch = CountDownLatch(1)
		var ok = false
		activity.runOnUiThread {
			try {
				ok = applyOverlay(activity, config, report = true)
			} catch (e: Throwable) {
				ok = failBoolean("E_PLATFORM_EXCEPTION: " + (e.message ?: "unknown"))
			} finally {
				latch.countDown()
			}
		}
		// On timeout, false is returned and neither the visibility flag nor the config is
		// recorded.
		if (!latch.await(1500, TimeUnit.MILLISECONDS)) {
			return failBoolean("E_PLATFORM_EXCEPTION: show page watermark timeout")
		}
		if (!ok) return false
		// State is recorded only after success, so the reapply paths never act on a config that
		// failed to show.
		watermarkVisible = true
		lastConfig = config
		ensureLifecycleCallbacks(activity)
		return true
	}

	public fun hidePageWatermark(): Boolean {
		// Visibility and config are cleared before the main-thread work, so any reapply that fires
		// in between returns early.
		watermarkVisible = false
		lastConfig = null
		trace("hide requested")
		var ok = false
		val latch = CountDownLatch(1)
		val action = Runnable {
			try {
				val view = pageWatermarkView
				val parent = view?.parent as? ViewGroup
				if (view != null) {
					parent?.removeView(view)
					pageWatermarkView = null
				}
				// Succeeds even when no view was attached, so hiding twice still returns true.
				ok = okBoolean("page watermark hidden")
			} catch (e: Throwable) {
				ok = failBoolean("E_PLATFORM_EXCEPTION: " + (e.message ?: "unknown"))
			} finally {
				// In finally, so both kinds of listener are detached even if the removal threw.
				clearHierarchyListener()
				clearLifecycleCallbacks()
				latch.countDown()
			}
		}

		// With no usable activity, the removal still runs on the main looper, so any attached view
		// is removed and the listeners are detached; on the main thread it runs at once, as a post
		// would wait behind the latch below.
		val activity = safeGetUniActivity(allowCached = true)
		if (activity != null) {
			activity.runOnUiThread(action)
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run()
		} else {
			mainHandler.post(action)
		}
		if (!latch.await(1500, TimeUnit.MILLISECONDS)) {
			return failBoolean("E_PLATFORM_EXCEPTION: hide page watermark timeout")
		}
		return ok
	}

	/**
	 * Reuses the existing view when it is already a child of this activity's decor view; otherwise
	 * it detaches the view from its old parent and builds a new one. Callers pass report=false
	 * from the background reapply paths so those never overwrite lastError or log a success.
	 */
	private fun applyOverlay(activity: Activity, config: WatermarkConfig, report: Boolean): Boolean {
		currentActivityRef = WeakReference(activity)
		val decorRoot = activity.window?.decorView as? ViewGroup
			?: if (report) return failBoolean("E_PAGE_CONTEXT_NOT_FOUND: decor root is null") else return false
		var view = pageWatermarkView
		if (view == null || view.parent != decorRoot) {
			val oldParent = view?.parent as? ViewGroup
			if (oldParent != null) {
				trace("overlay move: ${identity(oldParent)} -> ${identity(decorRoot)}")
				oldParent.removeView(view)
			}
			// Built with the activity as its context, which lets onActivityDestroyed match the
			// view to its activity.
			view = PageWatermarkView(activity)
			val lp = FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			decorRoot.addView(view, lp)
			pageWatermarkView = view
			trace("overlay attached: ${identity(view)} on ${identity(decorRoot)}")
		}
		ensureHierarchyListener(decorRoot)

		view.applyConfig(
			config.text,
			config.opacity,
			config.rotation,
			config.fontSize,
			config.color,
			config.gapX,
			config.gapY,
			config.mode,
			config.jitterPx,
			config.angleVariance,
			config.seed
		)
		// bringToFront makes the overlay the last decor child, and the large translationZ and
		// elevation keep it drawn above siblings that have their own elevation.
		view.bringToFront()
		view.translationZ = 10000f
		view.elevation = 10000f
		view.invalidate()
		if (report) return okBoolean("page watermark shown")
		return true
	}

	/**
	 * Does nothing for the root already observed. Otherwise it detaches from the previous root
	 * first, so at most one root carries these listeners.
	 */
	private fun ensureHierarchyListener(root: ViewGroup) {
		if (observedRoot == root && globalLayoutListener != null) return
		clearHierarchyListener()

		// Fires on every layout pass; when the overlay is still the last child of the same root,
		// the reapply does no work.
		val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
			runSafely("global layout reapply") {
				reapplyOnHierarchyChanged()
			}
		}
		root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

		val attachListener = object : View.OnAttachStateChangeListener {
			override fun onViewAttachedToWindow(v: View?) {}

			// The posted reapply runs on a later loop pass, by which time the cached or current
			// activity may have a different decor root to attach to.
			override fun onViewDetachedFromWindow(v: View?) {
				clearHierarchyListener()
				if (watermarkVisible) {
					mainHandler.post {
						runSafely("detached root reapply") {
							reapplyOnHierarchyChanged()
						}
					}
				}
			}
		}
		root.addOnAttachStateChangeListener(attachListener)

		observedRoot = root
		globalLayoutListener = layoutListener
		rootAttachStateListener = attachListener
	}

	private fun ensureLifecycleCallbacks(activity: Activity) {
		if (lifecycleRegistered) return
		val application = activity.application
		val callback = object : Application.ActivityLifecycleCallbacks {
			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

			override fun onActivityStarted(activity: Activity) {}

			// Any resumed activity in the app gets the overlay with the stored config, so the
			// watermark follows navigation between activities.
			override fun onActivityResumed(activity: Activity) {
				if (!watermarkVisible) return
				val config = lastConfig ?: return
				trace("lifecycle resumed: ${identityActivity(activity)}")
				activity.runOnUiThread {
					applyOverlay(activity, config, report = false)
				}
			}

			override fun onActivityPaused(activity: Activity) {}

			override fun onActivityStopped(activity: Activity) {}

			override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

			// Drops the references tied to the destroyed activity without removing the view, whose
			// window goes away with the activity.
			override fun onActivityDestroyed(activity: Activity) {
				if (observedRoot?.context == activity) {
					clearHierarchyListener()
				}
				if (pageWatermarkView?.context == activity) {
					pageWatermarkView = null
				}
				if (currentActivityRef?.get() == activity) {
					currentActivityRef = null
				}
			}
		}
		application.registerActivityLifecycleCallbacks(callback)
		lifecycleApplication = application
		lifecycleCallbacks = callback
		lifecycleRegistered = true
		trace("lifecycle callbacks registered")
	}

	private fun clearLifecycleCallbacks() {
		if (!lifecycleRegistered) return
		val application = lifecycleApplication
		val callback = lifecycleCallbacks
		// Fields are reset before unregistering, so a throwing unregister still leaves the
		// registration state cleared.
		lifecycleApplication = null
		lifecycleCallbacks = null
		lifecycleRegistered = false
		if (application == null || callback == null) return
		try {
			application.unregisterActivityLifecycleCallbacks(callback)
			trace("lifecycle callbacks unregistered")
		} catch (_: Throwable) {}
	}

	private fun clearHierarchyListener() {
		val root = observedRoot
		val layoutListener = globalLayoutListener
		val attachListener = rootAttachStateListener
		if (root != null && layoutListener != null) {
			val observer = root.viewTreeObserver
			// A ViewTreeObserver that is no longer alive throws IllegalStateException on removal,
			// so dead observers are skipped.
			if (observer.isAlive) {
				observer.removeOnGlobalLayoutListener(layoutListener)
			}
		}
		if (root != null && attachListener != null) {
			root.removeOnAttachStateChangeListener(attachListener)
		}
		observedRoot = null
		globalLayoutListener = null
		rootAttachStateListener = null
	}

	/**
	 * Does nothing when hidden. It moves the listeners if the decor root changed and rebuilds the
	 * overlay if it is missing or has another parent. Otherwise it only raises the overlay again
	 * when a later child was added above it.
	 */
	private fun reapplyOnHierarchyChanged() {
		if (!watermarkVisible) return
		val config = lastConfig ?: return
		val activity = safeGetUniActivity(allowCached = true)
		if (activity == null) {
			trace("skip reapply: uni activity unavailable")
			clearHierarchyListener()
			return
		}
		val decorRoot = activity.window?.decorView as? ViewGroup ?: return
		if (observedRoot != decorRoot) {
			trace("root changed: ${identity(observedRoot)} -> ${identity(decorRoot)}")
			ensureHierarchyListener(decorRoot)
		}

		val currentView = pageWatermarkView
		if (currentView == null || currentView.parent != decorRoot) {
			trace("overlay reapply on root=${identity(decorRoot)}")
			applyOverlay(activity, config, report = false)
			return
		}
		val childCount = decorRoot.childCount
		if (childCount > 0 && decorRoot.getChildAt(childCount - 1) != currentView) {
			currentView.bringToFront()
			currentView.translationZ = 10000f
			currentView.elevation = 10000f
			currentView.invalidate()
		}
	}

	/**
	 * Draws only; it holds the defaults below until applyConfig replaces them. Callers must
	 * invalidate afterwards, because applyConfig does not.
	 */
	private class PageWatermarkView(context: Context) : View(context) {
		private var text: String = ""
		private var alphaValue: Float = 0.15f
		private var rotationValue: Float = -25f
		private var fontSizeSp: Float = 18f
		private var colorValue: Int = Color.BLACK
		private var gapXDp: Float = 120f
		private var gapYDp: Float = 88f
		private var modeValue: String = "grid"
		private var jitterDpValue: Float = 10f
		private var angleVarianceValue: Float = 12f
		private var seedValue: Int = 0
		private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

		init {
			// Non-clickable and non-focusable, so touches and focus pass through to the page
			// beneath.
			isClickable = false
			isFocusable = false
			isFocusableInTouchMode = false
			setWillNotDraw(false)
			// Keeps the watermark and any descendants out of the accessibility tree.
			importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
			paint.style = Paint.Style.FILL
		}

		fun applyConfig(
			text: String,
			opacity: Float,
			rotation: Float,
			fontSize: Float,
			color: Int,
			gapX: Float,
			gapY: Float,
			mode: String,
			jitterPx: Float,
			angleVariance: Float,
			seed: Int
		) {
			this.text = text
			this.alphaValue = opacity
			this.rotationValue = rotation
			this.fontSizeSp = fontSize
			this.colorValue = color
			this.gapXDp = gapX
			this.gapYDp = gapY
			this.modeValue = mode
			this.jitterDpValue = jitterPx
			this.angleVarianceValue = angleVariance
			this.seedValue = seed
		}

		override fun onDraw(canvas: Canvas) {
			super.onDraw(canvas)
			if (text.isBlank() || width <= 0 || height <= 0) return

			val density = resources.displayMetrics.density
			val spScale = resources.displayMetrics.scaledDensity
			paint.color = colorValue
			// Setting alpha after color replaces any alpha channel in the parsed color, so opacity
			// alone controls transparency.
			paint.alpha = (alphaValue.coerceIn(0f, 1f) * 255f).toInt()
			paint.textSize = maxOf(fontSizeSp, 8f) * spScale
			val fontMetrics = paint.fontMetrics
			val lines = text.split("\n")
			val lineHeight = maxOf(fontMetrics.descent - fontMetrics.ascent, 1f)
			val lineSpacing = lineHeight * 0.2f
			// Example: two lines with lineHeight 40 give spacing 8 and blockHeight 2*40 + 8 = 88.
			val blockHeight = lines.size * lineHeight + lineSpacing * (lines.size - 1)

			var blockWidth = 0f
			for (line in lines) {
				val width = paint.measureText(line)
				if (width > blockWidth) blockWidth = width
			}
			blockWidth = maxOf(blockWidth, 1f)
			val safeBlockHeight = maxOf(blockHeight, 1f)

			// The gaps are in dp, and the floors of 24 and 18 px keep blocks from touching.
			// Example at density 2 and blockWidth 100: gapX 0 gives stepX 124, and gapX 120 gives
			// 340.
			val stepX = maxOf(blockWidth + maxOf(gapXDp, 0f) * density, blockWidth + 24f)
			val stepY = maxOf(safeBlockHeight + maxOf(gapYDp, 0f) * density, safeBlockHeight + 18f)
			val jitterPx = maxOf(jitterDpValue, 0f) * density
			val angleVar = maxOf(angleVarianceValue, 0f)
			val mode = normalizeMode(modeValue)

			var row = 0
			// Tiling starts one block plus one step above and left of the view, and runs two steps
			// past the far edges, so rotated or shifted blocks still cover the corners.
			var y = -safeBlockHeight - stepY
			while (y < height + stepY * 2f) {
				var xBase = -blockWidth - stepX
				// Stagger mode shifts odd rows right by half a step, giving a brick pattern.
				if (mode == "stagger" && row % 2 != 0) {
					xBase += stepX * 0.5f
				}
				var col = 0
				var x = xBase
				while (x < width + stepX * 2f) {
					var angle = rotationValue
					var drawX = x
					var drawY = y

					if (mode == "dual-angle") {
						// Cells alternate in a checkerboard. With rotation -25 and variance 12,
						// cells where row+col is even draw at -37 and the others at -13.
						val sign = if (((row + col) % 2) == 0) -1f else 1f
						angle += sign * angleVar
					} else if (mode == "jitter") {
						// Three salts give independent noise for x, y and angle. Because the noise
						// depends only on seed, row and col, each redraw puts every block in the
						// same place.
						val nx = cellNoise(seedValue, row, col, 11)
						val ny = cellNoise(seedValue, row, col, 29)
						val na = cellNoise(seedValue, row, col, 53)
						drawX += nx * jitterPx
						drawY += ny * jitterPx
						angle += na * angleVar
					}

					val centerX = drawX + blockWidth / 2f
					val centerY = drawY + safeBlockHeight / 2f
					canvas.save()
					// Each cell rotates about its own block center, and save/restore keeps that
					// rotation from carrying over to the next cell.
					canvas.rotate(angle, centerX, centerY)
					var lineIndex = 0
					for (line in lines) {
						val lineWidth = paint.measureText(line)
						// Centers each line horizontally within the widest line's width.
						val lineX = drawX + (blockWidth - lineWidth) / 2f
						// The ascent is negative, so subtracting it turns each line's top edge
						// into its baseline.
						val lineY = drawY + lineIndex * (lineHeight + lineSpacing) - fontMetrics.ascent
						canvas.drawText(line, lineX, lineY, paint)
						lineIndex++
					}
					canvas.restore()

					col += 1
					x += stepX
				}
				row += 1
				y += stepY
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "JITTER" or an empty string falls back to grid.
	 */
	private fun normalizeMode(mode: String): String {
		return when (mode) {
			"grid", "dual-angle", "jitter", "stagger" -> mode
			else -> "grid"
		}
	}

	// Deterministic per-cell noise in [-1, 1), derived from seed, cell position and channel.
	private fun cellNoise(seed: Int, row: Int, col: Int, salt: Int): Float {
		// Products are computed in Long and masked to 32 bits, which reproduces unsigned 32-bit
		// wraparound; a negative seed contributes its two's-complement low 32 bits.
		var h = u32(u32(seed.toLong()) * 73856093L)
		h = u32(h xor u32(row.toLong() * 19349663L))
		h = u32(h xor u32(col.toLong() * 83492791L))
		h = u32(h xor u32(salt.toLong() * 265443576L))
		h = u32(h xor (h ushr 13))
		h = u32(h * 1274126177L)
		// Masking to 31 bits gives a value in [0, 2^31); dividing by 2^30 maps it to [0, 2), and
		// subtracting 1 gives the stated range.
		return ((u32(h xor (h ushr 16)) and 0x7FFFFFFFL) / 1073741824.0 - 1.0).toFloat()
	}

	private fun u32(value: Long): Long {
		return value and 0xFFFFFFFFL
	}

	private fun parseColor(raw: String, fallback: Int): Int {
		return try {
			// Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names; anything else,
			// including an empty string, uses the fallback.
			Color.parseColor(raw)
		} catch (_: Throwable) {
			fallback
		}
	}

	/**
	 * Weak, so a cached activity can still be collected after it is destroyed.
	 */
	private var currentActivityRef: WeakReference<Activity>? = null
	private var pageWatermarkView: PageWatermarkView? = null
	private var observedRoot: ViewGroup? = null
	private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
	private var rootAttachStateListener: View.OnAttachStateChangeListener? = null
	private var lifecycleApplication: Application? = null
	private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
	@Volatile private var lifecycleRegistered: Boolean = false
	@Volatile private var watermarkVisible: Boolean = false
	@Volatile private var lastConfig: WatermarkConfig? = null
	private var lastError: String = ""

	/**
	 * Prefers the live uni activity and caches it. With allowCached, it falls back to the cached
	 * activity while that is still usable, and drops the cache once it is not.
	 */
	private fun safeGetUniActivity(allowCached: Boolean = false): Activity? {
		var activity: Activity? = null
		try {
			activity = UTSAndroid.getUniActivity()
		} catch (e: Throwable) {
			trace("get uni activity failed: ${e.message ?: e.javaClass.simpleName}")
			activity = null
		}
		if (isActivityUsable(activity)) {
			currentActivityRef = WeakReference(activity!!)
			return activity
		}
		if (!allowCached) return null
		val cached = currentActivityRef?.get()
		if (!isActivityUsable(cached)) {
			currentActivityRef = null
			return null
		}
		return cached
	}

	private fun isActivityUsable(activity: Activity?): Boolean {
		if (activity == null) return false
		return !activity.isFinishing && !activity.isDestroyed
	}

	/**
	 * A failing listener detaches itself, so it does not throw and log again on every later layout
	 * pass.
	 */
	private fun runSafely(action: String, block: () -> Unit) {
		try {
			block()
		} catch (e: Throwable) {
			trace("$action failed: ${e.message ?: e.javaClass.simpleName}")
			clearHierarchyListener()
		}
	}

	private fun okBoolean(message: String): Boolean {
		lastError = ""
		if (logEnabled) console.log("[hans-watermark][android] success: $message")
		return true
	}

	private fun failBoolean(message: String): Boolean {
		lastError = message
		if (logEnabled) console.log("[hans-watermark][android] fail: $message")
		return false
	}

	private fun trace(message: String) {
		if (!logEnabled) return
		console.log("[hans-watermark][android][trace] $message")
	}

	/**
	 * Class name plus identity hash, used only in trace messages.
	 */
	private fun identity(view: View?): String {
		if (view == null) return "null"
		return "${view.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(view))}"
	}

	private fun identityActivity(activity: Activity?): String {
		if (activity == null) return "null"
		return "${activity.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(activity))}"
	}

	/**
	 * A NaN input fails both comparisons and is returned unchanged.
	 */
	private fun clamp(value: Double, min: Double, max: Double): Double {
		return when {
			value < min -> min
			value > max -> max
			else -> value
		}
	}
}
