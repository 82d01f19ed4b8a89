/*
 * Tests the file chooser end to end under Robolectric. chooseFileByJs starts FilePickerActivity
 * from the host, that screen opens the system document picker, and pick answers it with content
 * URIs served by the in-test Documents provider. Results come back through three recording
 * callbacks and are checked against the names, sizes and types the provider serves. choose must
 * run before pick because it creates the picker screen and keeps its controller for recreation.
 * setUp registers the provider authority and the host activity first.
 */
package uts.sdk.modules.qNativeFilePicker

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
	class Calls : UTSCallback() {
		val args = ArrayList<Any?>()
		override fun invoke(vararg args: Any?): Any? = this.args.add(args.firstOrNull())
	}

	/** Serves "content of NAME" under content://qfp.test/NAME, typed by extension. */
	class Documents : ContentProvider() {
		override fun onCreate() = true
		/**
		 * Reports the last path segment as the display name and the length of the generated
		 * content as the size. Projection, selection and sort are ignored.
		 */
		override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
			MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, bytes(uri).size)) }
		/**
		 * The type comes from the text after the last dot, so a name without a dot, such as
		 * README, is looked up whole.
		 */
		override fun getType(uri: Uri) = mapOf("pdf" to "application/pdf", "png" to "image/png", "README" to "text/plain")[uri.lastPathSegment!!.substringAfterLast('.')]
		override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
			// Writes the content to a file before opening it read-only, since the descriptor is
			// opened from a real file.
			val file = File(context!!.filesDir, "src_" + uri.lastPathSegment).apply { writeBytes(bytes(uri)) }
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
		}
		override fun insert(uri: Uri, values: ContentValues?): Uri? = null
		override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
		override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
		private fun bytes(uri: Uri) = ("content of " + uri.lastPathSegment).toByteArray()
	}

	private lateinit var host: Activity
	private lateinit var picker: Activity
	private lateinit var screen: ActivityController<FilePickerActivity>
	private val success = Calls()
	private val fail = Calls()
	private val complete = Calls()

	@Before
	fun setUp() {
		Robolectric.setupContentProvider(Documents::class.java, "qfp.test")
		host = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(host)
	}

	private fun strings(vararg items: String) = UTSArray(*items)

	/** Calls chooseFile and starts the picker screen it asks for; returns the system picker's intent. */
	private fun choose(configure: ChooseFileOptionsJSONObject.() -> Unit): Intent {
		val options = ChooseFileOptionsJSONObject()
		options.success = success
		options.fail = fail
		options.complete = complete
		options.configure()
		chooseFileByJs(options)
		val started = shadowOf(host).nextStartedActivity
		assertEquals(FilePickerActivity::class.java.name, started.component!!.className)
		screen = Robolectric.buildActivity(FilePickerActivity::class.java, started).create()
		picker = screen.get()
		val open = shadowOf(picker).nextStartedActivityForResult.intent
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
		return open
	}

	private fun pick(open: Intent, vararg names: String) {
		val uris = names.map { Uri.parse("content://qfp.test/doc/$it") }
		val data = Intent()
		// One document comes back in data and several in clipData, so both reply shapes are
		// exercised.
		if (uris.size == 1) data.data = uris[0] else {
			data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
		}
		shadowOf(picker).receiveResult(open, Activity.RESULT_OK, data)
	}

	private fun files(): List<ChooseFileItem> = (success.args.single() as ChooseFileSuccess).files

	private fun failCode(): Number = (fail.args.single() as ChooseFileFail).errCode

	@Test
	fun chooseFileReturnsPickedFileWithCacheCopy() {
		val open = choose { }
		assertEquals("*/*", open.type)
		assertEquals(false, open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
		pick(open, "report.pdf")
		val res = success.args.single() as ChooseFileSuccess
		assertEquals("chooseFile:ok", res.errMsg)
		assertEquals(res, complete.args.single())
		val item = res.files.single()
		assertEquals("report.pdf", item.name)
		// 21 is the byte length of "content of report.pdf".
		assertEquals(21, item.size!!.toInt())
		assertEquals("application/pdf", item.mimeType)
		assertEquals("content://qfp.test/doc/report.pdf", item.uri)
		val copy = File(item.tempPath!!)
		// The copy has a qfp_ prefix and ends with the original name. It lands in the external
		// cache dir when there is one, otherwise in the internal cache.
		assertTrue(copy.name.startsWith("qfp_") && copy.name.endsWith("_report.pdf"))
		assertEquals((picker.externalCacheDir ?: picker.cacheDir).absolutePath, copy.parent)
		assertEquals("content of report.pdf", copy.readText())
		assertTrue(picker.isFinishing)
		// Once the result is delivered, the screen finishes and the pending options are cleared.
		assertNull(globalChooseFileOptions)
	}

	@Test
	fun multipleStopsAtMaxCountAndSingleAtOne() {
		// maxCount 2.7 keeps two of three picks, and with copyToCache false no tempPath is set.
		val open = choose { multiple = true; maxCount = 2.7; copyToCache = false }
		assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
		pick(open, "a.pdf", "b.pdf", "c.pdf")
		assertEquals(listOf("a.pdf", "b.pdf"), files().map { it.name })
		assertNull(files()[0].tempPath)
		success.args.clear()
		// Without multiple, only the first of several picks is kept.
		pick(choose { }, "a.pdf", "b.pdf")
		assertEquals(listOf("a.pdf"), files().map { it.name })
	}

	@Test
	fun mimeTypesGoToTheSystemPicker() {
		assertEquals("image/png", choose { mimeTypes = strings("image/png") }.type)
		val open = choose { mimeTypes = strings("image/png", "application/pdf") }
		assertEquals("*/*", open.type)
		assertArrayEquals(arrayOf("image/png", "application/pdf"), open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
	}

	@Test
	fun extensionFilterChecksNameThenMimeType() {
		// fileTypes wins over extensions; their MIME types are inferred for the system picker.
		val open = choose { multiple = true; extensions = strings("png"); fileTypes = strings(".PDF", "txt") }
		assertArrayEquals(arrayOf("application/pdf", "text/plain"), open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
		// README passes because its type text/plain matches the txt filter even though its name
		// has no extension, and b.png is dropped.
		pick(open, "a.pdf", "b.png", "README")
		assertEquals(listOf("a.pdf", "README"), files().map { it.name })
	}

	@Test
	fun extensionFilterRejectingAllFails() {
		// When every picked file is filtered out, the call fails instead of succeeding with an
		// empty list.
		pick(choose { extensions = strings("pdf") }, "b.png")
		assertEquals(9012005, failCode())
		assertTrue(success.args.isEmpty())
	}

	@Test
	fun recreatedScreenTakesTheOpenPickersResult() {
		val open = choose { extensions = strings("pdf") }
		// Recreating the screen stands in for a configuration change while the system picker is
		// still open.
		picker = screen.recreate().get()
		// No second system picker: the last start is still the host's start of this screen.
		assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(picker).nextStartedActivityForResult?.intent?.action)
		// The original picker intent is answered on the new instance, which must still deliver to
		// the same callbacks.
		pick(open, "a.pdf")
		assertEquals(listOf("a.pdf"), files().map { it.name })
	}

	@Test
	fun cancelFails() {
		val open = choose { }
		shadowOf(picker).receiveResult(open, Activity.RESULT_CANCELED, null)
		val error = fail.args.single() as ChooseFileFail
		assertEquals(9012001, error.errCode)
		assertEquals("user cancel", error.errMsg)
		assertEquals("q-native-file-picker", error.errSubject)
		assertEquals(error, complete.args.single())
	}

	@Test
	fun noActivityFails() {
		UTSAndroid.setUniActivity(null)
		// Only fail is set, so the call must also cope with missing success and complete
		// callbacks.
		chooseFileByJs(ChooseFileOptionsJSONObject().apply { fail = this@FilePickerTest.fail })
		assertEquals(9012003, failCode())
		// Nothing is launched when there is no host activity.
		assertNull(shadowOf(host).nextStartedActivity)
	}
}
