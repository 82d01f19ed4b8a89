/*
 * Runs the page watermark entry points under Robolectric against a real activity, whose decor view
 * receives the overlay. Each test builds options through show, which wires three recording
 * callbacks before applying the test's own settings. Tests then check what the callbacks got and
 * read private fields of the overlay by reflection. setUp registers the activity as the host
 * before any call, and tearDown hides the watermark so one test's overlay does not reach the next.
 * Tests that clear the host activity restore it before returning.
 */
package uts.sdk.modules.hansWatermark

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.hans.watermark.android.WatermarkNative

@RunWith(RobolectricTestRunner::class)
class WatermarkTest {
	/**
	 * Records the first argument of each call, or null when called with none, so tests can check
	 * how often and with what each callback fired.
	 */
	class Calls : UTSCallback() {
		val args = ArrayList<Any?>()
		override fun invoke(vararg args: Any?): Any? = this.args.add(args.firstOrNull())
	}

	private lateinit var activity: Activity
	private val success = Calls()
	private val fail = Calls()
	private val complete = Calls()

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
	}

	@After
	fun tearDown() {
		hidePageWatermarkByJs(null)
	}

	/**
	 * The three callbacks are set before configure runs, so a test block could still replace them.
	 */
	private fun show(configure: ShowPageWatermarkOptionsJSONObject.() -> Unit) {
		val options = ShowPageWatermarkOptionsJSONObject()
		options.success = success
		options.fail = fail
		options.complete = complete
		options.configure()
		showPageWatermarkByJs(options)
	}

	/**
	 * Finds the overlay among the decor view's direct children by simple class name, and returns
	 * null once it has been removed.
	 */
	private fun overlay(): View? {
		val decor = activity.window.decorView as ViewGroup
		return (0 until decor.childCount).map { decor.getChildAt(it) }.firstOrNull { it.javaClass.simpleName == "PageWatermarkView" }
	}

	/**
	 * getDeclaredField throws when the field is missing, so a renamed overlay field makes the test
	 * error rather than compare against null.
	 */
	private fun field(view: View, name: String): Any? = view.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(view)

	@Test
	fun showAttachesClampedOverlayToDecorView() {
		show {
			text = "  internal  "
			opacity = 3
			fontSize = 2
			gapX = -5
			jitterPx = 500
			color = "#ff0000"
			mode = "Stagger"
		}
		val result = success.args.single() as PageWatermarkResult
		assertTrue(result.visible)
		assertSame(result, complete.args.single())
		val view = overlay()!!
		assertEquals("internal", field(view, "text"))
		assertEquals(1f, field(view, "alphaValue"))
		assertEquals(8f, field(view, "fontSizeSp"))
		assertEquals(0f, field(view, "gapXDp"))
		assertEquals(80f, field(view, "jitterDpValue"))
		assertEquals(0xffff0000.toInt(), field(view, "colorValue"))
		assertEquals("grid", field(view, "modeValue"))
	}

	@Test
	fun hideRemovesOverlay() {
		show { text = "mark"; mode = "dual-angle" }
		assertEquals("dual-angle", field(overlay()!!, "modeValue"))
		val options = HidePageWatermarkOptionsJSONObject()
		options.success = success
		hidePageWatermarkByJs(options)
		assertNull(overlay())
		// Index 1 because the show call already put its own result at index 0 of the shared
		// success recorder.
		assertEquals(false, (success.args[1] as PageWatermarkResult).visible)
	}

	@Test
	fun hideWithoutActivityRemovesOverlayAtOnce() {
		show { text = "mark" }
		val view = overlay()!!
		// With no host activity and the activity finishing, hide must still detach the overlay
		// before returning and report success rather than fail.
		UTSAndroid.setUniActivity(null)
		activity.finish()
		val options = HidePageWatermarkOptionsJSONObject()
		options.success = success
		options.fail = fail
		hidePageWatermarkByJs(options)
		assertNull(view.parent)
		assertTrue(fail.args.isEmpty())
		assertEquals(false, (success.args.last() as PageWatermarkResult).visible)
		UTSAndroid.setUniActivity(activity)
	}

	@Test
	fun logFlagIsKept() {
		setLogEnabledByJs(true)
		assertTrue(isLogEnabledByJs() && WatermarkNative.isLogEnabled())
		setLogEnabledByJs(false)
		assertEquals(false, isLogEnabledByJs())
	}

	@Test
	fun blankTextFailsWithInvalidParameter() {
		// Whitespace-only text counts as missing. The same error object reaches fail and complete,
		// and success is never called.
		show { text = "   " }
		val error = fail.args.single() as WatermarkFail
		assertEquals(9010001, error.errCode)
		assertEquals("text is required", error.errMsg)
		assertEquals("hans-watermark", error.errSubject)
		assertSame(error, complete.args.single())
		assertTrue(success.args.isEmpty())
	}

	@Test
	fun missingActivityFailsWithContextUnavailable() {
		UTSAndroid.setUniActivity(null)
		// With no host activity, show fails at once with an error code different from the
		// blank-text case.
		show { text = "mark" }
		val error = fail.args.single() as WatermarkFail
		assertEquals(9010008, error.errCode)
		assertTrue(error.errMsg.startsWith("E_PAGE_CONTEXT_NOT_FOUND"))
		UTSAndroid.setUniActivity(activity)
	}
}
