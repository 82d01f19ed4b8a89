/*
 * Exercises the note-sharing module under Robolectric, with a shadow package manager that can add
 * the target app at any point in a test. useXhsShare registers through the script-facing entry
 * point and returns the proxy, and share sends one request through it. answer plays both the SDK's
 * relay screen and the target app's reply. Every callback appends a line of name, code and message
 * to calls. The helpers idle the main looper so posted callbacks land before assertions, and
 * answer needs a preceding share that started the relay screen.
 */
package uts.sdk.modules.limeXhsshare

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.xingin.xhssharesdk.core.XhsShareActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LimeXhsShareTest {
    private lateinit var activity: Activity
    private val calls = ArrayList<String>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        // FileProvider keeps the roots it found, but each test has its own app dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Failures are recorded with code and message, and anything else is cast to the success
     * result, so an argument of another type throws inside the callback.
     */
    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            val res = args[0]
            calls.add(if (res is LimeXhsFail) "$name ${res.errCode} ${res.errMsg}" else "$name ${(res as LimeXhsSuccessCallbackResult).errMsg}")
            return null
        }
    }

    /** The other app, installed as Android knows it: one activity that takes shared files. */
    private fun installApp() {
        val pm = shadowOf(activity.packageManager)
        // Both installation and note support read true once this package and this filter exist, as
        // answersAboutTheInstalledApp checks.
        pm.installPackage(PackageInfo().apply { packageName = "com.xingin.xhs" })
        val main = ComponentName("com.xingin.xhs", "com.xingin.xhs.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
    }

    private fun useXhsShare(complete: Boolean = false): LimeXhsShareSdkByJsProxy {
        val options = LimeXhsShareConfigJSONObject()
        options.appKey = "key"
        options.success = callback("registered")
        options.fail = callback("fail")
        if (complete) options.complete = callback("complete")
        // Registration reports through callbacks posted to the main looper, hence the idle before
        // the id is resolved to the proxy.
        val id = useXhsShareByJs(options)
        shadowOf(Looper.getMainLooper()).idle()
        return UTSBridge.getJavaScriptClassInstance(id) as LimeXhsShareSdkByJsProxy
    }

    private fun share(proxy: LimeXhsShareSdkByJsProxy, type: String, imageUrl: String? = null, videoUrl: String? = null, thumb: String? = null, complete: Boolean = false) {
        val options = LimeXhsShareOptionsJSONObject()
        options.type = type
        options.title = "title"
        options.imageUrl = imageUrl
        options.videoUrl = videoUrl
        options.thumb = thumb
        options.success = callback("success")
        options.fail = callback("fail")
        if (complete) options.complete = callback("complete")
        proxy.shareByJs(options)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The SDK's screen starts the other app; the other app answers with resultCode. Returns the note it got. */
    private fun answer(resultCode: Int): Intent {
        // Builds the relay screen from the intent the host last launched, so it fails when the
        // preceding share started nothing.
        val screen = Robolectric.buildActivity(XhsShareActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val note = shadowOf(screen).nextStartedActivity
        // The reply goes to the intent the relay screen started, which is returned so tests can
        // check the note's streams, type and package.
        shadowOf(screen).receiveResult(note, resultCode, null)
        return note
    }

    /**
     * Creates a real file in app storage whose content is its own name.
     */
    private fun file(name: String) = File(activity.filesDir, name).apply { writeText(name) }

    @Test
    fun registersOnlyWithTheAppInstalled() {
        useXhsShare()
        installApp()
        useXhsShare()
        // Registering before installation fails, and the same call succeeds once the app is
        // present.
        assertEquals(listOf("fail 9010008 the app is not installed", "registered ok"), calls)
    }

    @Test
    fun answersAboutTheInstalledApp() {
        val proxy = useXhsShare()
        assertEquals(listOf(false, false), listOf(proxy.isInstalledByJs(), proxy.isSupportShareNoteByJs()))
        installApp()
        assertEquals(listOf(true, true), listOf(proxy.isInstalledByJs(), proxy.isSupportShareNoteByJs()))
        assertEquals("com.xingin.xhs", proxy.getXhsPackageNameByJs())
    }

    @Test
    fun sharesAnImageNoteWithItsThumbnail() {
        installApp()
        val proxy = useXhsShare()
        // A local path becomes a content URI through FileProvider, while the remote thumbnail
        // stays an https URI and follows the image.
        share(proxy, "image", imageUrl = file("a.png").path, thumb = "https://example.com/t.png")
        val note = answer(Activity.RESULT_OK)
        val streams = note.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("content", "https"), streams.map { it.scheme })
        assertEquals(listOf("com.xingin.xhs", "image/*", "title"), listOf(note.`package`, note.type, note.getStringExtra(Intent.EXTRA_TITLE)))
        assertEquals(listOf("registered ok", "success 分享成功"), calls)
    }

    @Test
    fun sharesAVideoNoteWithOrWithoutCover() {
        installApp()
        val proxy = useXhsShare()
        share(proxy, "video", videoUrl = file("v.mp4").path, thumb = file("c.png").path)
        // A video with a local cover sends two streams.
        assertEquals(2, answer(Activity.RESULT_OK).getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        share(proxy, "video", videoUrl = "file://" + file("v.mp4").path)
        val note = answer(Activity.RESULT_CANCELED)
        assertEquals(listOf(1, "video/*"), listOf(note.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size, note.type))
        assertEquals(listOf("registered ok", "success 分享成功", "fail 9010008 the share was cancelled"), calls)
    }

    @Test
    fun missingResourcesFailWith9010003() {
        installApp()
        val proxy = useXhsShare()
        // A missing image file, and a video request without a video, both fail before any activity
        // starts.
        share(proxy, "image", imageUrl = activity.filesDir.path + "/none.png")
        share(proxy, "video", thumb = file("c.png").path)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("registered ok", "fail 9010003 资源缺失，图文和视频都没传", "fail 9010003 资源缺失，图文和视频都没传"), calls)
    }

    @Test
    fun completeFollowsEachResult() {
        installApp()
        // complete receives the same message as success or fail and is recorded right after it,
        // including after registration.
        val proxy = useXhsShare(complete = true)
        share(proxy, "image", imageUrl = "https://example.com/a.png", complete = true)
        answer(Activity.RESULT_OK)
        share(proxy, "image", imageUrl = "https://example.com/a.png", complete = true)
        answer(Activity.RESULT_CANCELED)
        share(proxy, "video", complete = true)
        assertEquals(listOf("registered ok", "complete ok", "success 分享成功", "complete 分享成功",
            "fail 9010008 the share was cancelled", "complete 9010008 the share was cancelled",
            "fail 9010003 资源缺失，图文和视频都没传", "complete 9010003 资源缺失，图文和视频都没传"), calls)
    }

    @Test
    fun successOnlyForItsOwnSession() {
        installApp()
        val proxy = useXhsShare()
        share(proxy, "image", imageUrl = "https://example.com/a.png")
        share(proxy, "text")
        answer(Activity.RESULT_OK)
        // Nothing beyond registration is recorded: neither the text share nor the reply after it
        // reports anything.
        assertEquals(listOf("registered ok"), calls)
    }

    @Test
    fun openUrlOpensTheInstalledApp() {
        val proxy = useXhsShare()
        // With the app absent nothing launches; once it is installed, a VIEW intent for the URL
        // targets its package.
        proxy.openUrlByJs("https://example.com/n")
        assertNull(shadowOf(activity).nextStartedActivity)
        installApp()
        proxy.openUrlByJs("https://example.com/n")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com/n", "com.xingin.xhs"), listOf(view.action, view.dataString, view.`package`))
    }

    @Test
    fun resourcePathRules() {
        val path = file("a.png").path
        assertEquals("http://example.com/a.png", getResourcePath("http://example.com/a.png"))
        assertEquals(path, getResourcePath("file://$path"))
        assertNull(getResourcePath("file://$path.none"))
        assertEquals("/android_asset/static/note.png", getResourcePath("static/note.png"))
        assertNull(getResourcePath("static/none.png"))
        assertNull(getResourcePath("$path.none"))
        assertEquals(path, getResourcePath("unifile://a.png"))
    }
}
